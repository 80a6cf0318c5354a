/*
 * Checks that CommandParser turns a speech-understanding result into a command type with slot
 * parameters, and that it pulls a room number out of recognized text. nlpEvent wraps a result JSON
 * the way an event carries it: a descriptor naming content id 7 with sub type nlp, and the JSON
 * bytes stored in the bundle under that same id. parse builds a result with one semantic entry
 * that carries two slots, optionally preceded by an enabled field.
 */
package app.aiui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.iflytek.aiui.AIUIEvent;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandParserTest {
    /**
     * Two slots, a=1 and b=2, so each expected map shows how many leading slots an intent copies.
     */
    private static final String SLOTS = "[{\"name\":\"a\",\"value\":\"1\"},{\"name\":\"b\",\"value\":\"2\"}]";
    private final CommandParser parser = CommandParser.getInstance();

    static AIUIEvent nlpEvent(String json) {
        Bundle data = new Bundle();
        // The bundle key is the same id the descriptor names under cnt_id.
        data.putByteArray("7", json.getBytes(StandardCharsets.UTF_8));
        return new AIUIEvent(1, 0, 0,
                "{\"data\":[{\"params\":{\"sub\":\"nlp\"},\"content\":[{\"cnt_id\":\"7\"}]}]}", data);
    }

    private CommandParser.CommandResult parse(String intent, String enabled) {
        // The enabled text is spliced in raw before semantic, so when it is not empty it must end
        // with a comma.
        return parser.parseCommand(nlpEvent("{\"intent\":{" + enabled
                + "\"semantic\":[{\"intent\":\"" + intent + "\",\"slots\":" + SLOTS + "}]}}"));
    }

    @Test
    public void eachKnownIntentGivesItsCommandWithTheSlotsItCopies() {
        Map<String, String> none = Collections.emptyMap();
        Map<String, String> first = Collections.singletonMap("a", "1");
        Map<String, String> all = new HashMap<>();
        all.put("a", "1");
        all.put("b", "2");
        // Each row gives an intent name, the expected command and the expected params; PLAY_MUSIC
        // has no mapping and must yield unKnown with no params.
        Object[][] table = {
                {"LEAVE_ROOM", CommandParser.CommandType.leaveRoom, none},
                {"DISABLE_MIC", CommandParser.CommandType.disAbleMic, none},
                {"ENABLE_MIC", CommandParser.CommandType.enableMic, none},
                {"RANDOM_ROOM", CommandParser.CommandType.joinRandomRoom, none},
                {"CREATE_ROOM", CommandParser.CommandType.creatRoom, none},
                {"LEAVE_SEAT", CommandParser.CommandType.leaveSpeak, none},
                {"APPLY_SEAT", CommandParser.CommandType.joinSpeak, first},
                {"ENTER_ROOM", CommandParser.CommandType.joinRoom, first},
                {"GIFT_SPEAKER", CommandParser.CommandType.giftSend, all},
                {"RANDOM_NAME", CommandParser.CommandType.randomName, none},
                {"CMD_CANCEL", CommandParser.CommandType.cancel, none},
                {"CMD_OK", CommandParser.CommandType.ok, none},
                {"RANDOM_TALK", CommandParser.CommandType.randomTalk, none},
                {"LIKE_SPEAKER", CommandParser.CommandType.likeSpeaker, all},
                {"PLAY_MUSIC", CommandParser.CommandType.unKnown, none},
        };
        for (Object[] row : table) {
            CommandParser.CommandResult result = parse((String) row[0], "");
            // The intent name serves as the assertion message, so a failure tells which row broke.
            assertEquals((String) row[0], row[1], result.command);
            assertEquals((String) row[0], row[2], result.params);
        }
    }

    @Test
    public void disabledEnterRoomCopiesNoSlot() {
        // With enabled false the command is still joinRoom, but the first slot that ENTER_ROOM
        // otherwise copies is left out.
        CommandParser.CommandResult result = parse("ENTER_ROOM", "\"enabled\":false,");
        assertEquals(CommandParser.CommandType.joinRoom, result.command);
        assertFalse(result.enabled);
        assertEquals(Collections.emptyMap(), result.params);
    }

    @Test
    public void enterRoomNamingNoRoomJoinsWithoutParams() {
        // An empty slots array still gives joinRoom, with an empty map rather than a failure.
        CommandParser.CommandResult result = parser.parseCommand(nlpEvent(
                "{\"intent\":{\"semantic\":[{\"intent\":\"ENTER_ROOM\",\"slots\":[]}]}}"));
        assertEquals(CommandParser.CommandType.joinRoom, result.command);
        assertEquals(Collections.emptyMap(), result.params);
    }

    @Test
    public void resultWithoutSemanticIsUnknown() {
        assertEquals(CommandParser.CommandType.unKnown, parser.parseCommand(nlpEvent("{\"intent\":{}}")).command);
    }

    @Test
    public void roomIdIsReadBetweenKeywordAndMarker() {
        // Only digits after 进入 or 加入 and before 号 count: 12 comes from 进入12号. The result is -1
        // without the keyword, for Chinese numerals, or when the keyword follows the number. With
        // two numbers, the one after the keyword wins, giving 5.
        assertEquals(12, parser.parseRoomId("进入12号"));
        assertEquals(305, parser.parseRoomId("我要加入305号房间"));
        assertEquals(-1, parser.parseRoomId("12号"));
        assertEquals(-1, parser.parseRoomId("进入十二号"));
        assertEquals(-1, parser.parseRoomId("3号房间我要进入"));
        assertEquals(5, parser.parseRoomId("我在3号，要进入5号"));
    }
}
