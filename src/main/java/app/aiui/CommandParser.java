/*
 * Turns AIUI SDK events into app commands. parseEventResult and parseEventJson both follow the
 * event's info JSON to a content id, read the bytes stored under that id in the event's data
 * bundle and decode them as UTF-8 JSON. parseCommand maps the first semantic intent of the typed
 * result onto a CommandType and copies slot name/value pairs into a CommandResult. parseRoomId
 * pulls a room number out of recognised text, and randomInt gives a bounded random number. All
 * access goes through one eagerly created instance, which holds no state besides the log tag.
 */
package app.aiui;

import android.util.Log;

import com.iflytek.aiui.AIUIEvent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import id.AiuiResult;
import com.google.gson.Gson;

public class CommandParser {
	private static String TAG = "AiuiCommandUtil";
	/**
	 * Created at class load, so getInstance needs no locking and every caller shares this one
	 * object.
	 */
	private static final CommandParser INSTANCE = new CommandParser();

	private CommandParser() {
	}

	public static CommandParser getInstance() {
		return INSTANCE;
	}

	/**
	 * AIUI返回结果
	 */
	public AiuiResult parseEventResult(AIUIEvent event) {
		// Only the first entry of data and of its content array is read; a missing key throws
		// JSONException and the method returns null.
		try {
			JSONObject bizParamJson = new JSONObject(event.info);
			JSONArray data = bizParamJson.getJSONArray("data");
			JSONObject params = data.getJSONObject(0);
			JSONArray content = params.getJSONArray("content");
			JSONObject contentObj = content.getJSONObject(0);

			String cnt_id = contentObj.getString("cnt_id");
			// cnt_id is not the result itself but the key under which the bundle holds the raw
			// UTF-8 result bytes.
			JSONObject cntJson = new JSONObject(new String(event.data.getByteArray(cnt_id), "utf-8"));
			// The payload is parsed into a JSONObject first, so malformed text fails there as a
			// JSONException before Gson ever sees it.
			AiuiResult result = new Gson().fromJson(cntJson.toString(), AiuiResult.class);

			Log.i(TAG, cntJson.toString());
			return result;
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 生成JSON字符串
	 */
	public String parseEventJson(AIUIEvent event) {
		// Same lookup as parseEventResult, but returns the payload text instead of a mapped
		// object, or null on the same failures.
		try {
			JSONObject bizParamJson = new JSONObject(event.info);
			JSONArray data = bizParamJson.getJSONArray("data");
			JSONObject params = data.getJSONObject(0);
			JSONArray content = params.getJSONArray("content");
			JSONObject contentObj = content.getJSONObject(0);

			String cnt_id = contentObj.getString("cnt_id");
			JSONObject cntJson = new JSONObject(new String(event.data.getByteArray(cnt_id), "utf-8"));
			Log.i(TAG, cntJson.toString());
			return cntJson.toString();
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 生成指令类
	 */
	public CommandResult parseCommand(AIUIEvent event) {
		// A null from parseEventResult, a missing intent or semantic list, or an empty list all
		// yield unKnown rather than an error.
		AiuiResult result = parseEventResult(event);
		if (result == null || result.getIntent() == null || result.getIntent().getSemantic() == null) {
			return new CommandResult(CommandType.unKnown);
		}

		AiuiResult.Intent intent = result.getIntent();

		if (intent.getSemantic().size() <= 0) {
			return new CommandResult(CommandType.unKnown);
		}

		List<AiuiResult.Intent.Semantic> semantics = result.getIntent().getSemantic();

		// Only the first semantic is used; any further ones in the list are ignored.
		AiuiResult.Intent.Semantic semantic = semantics.get(0);

		String command = semantic.getIntent();

		// Starts as unKnown with empty params and enabled true, so each branch only sets what
		// differs.
		CommandResult commandResult = new CommandResult();

		if (command.equals("LEAVE_ROOM")) {
			// 离开房间
			commandResult.command = CommandType.leaveRoom;
			return commandResult;
		} else if (command.equals("DISABLE_MIC")) {
			// 关麦
			commandResult.command = CommandType.disAbleMic;
			return commandResult;
		} else if (command.equals("ENABLE_MIC")) {
			// 开麦
			commandResult.command = CommandType.enableMic;
			return commandResult;
		} else if (command.equals("RANDOM_ROOM")) {
			// 加入随机房间
			commandResult.command = CommandType.joinRandomRoom;
			return commandResult;
		} else if (command.equals("CREATE_ROOM")) {
			// 创建房间
			commandResult.command = CommandType.creatRoom;
			return commandResult;
		} else if (command.equals("LEAVE_SEAT")) {
			// 下麦
			commandResult.command = CommandType.leaveSpeak;
			return commandResult;
		} else if (command.equals("APPLY_SEAT")) {
			// 上麦
			commandResult.command = CommandType.joinSpeak;
			// Only the first slot is kept here, unlike the gift and like branches, which copy
			// every slot.
			if (semantic.getSlots().size() > 0) {
				String key = semantic.getSlots().get(0).getName();
				String value = semantic.getSlots().get(0).getValue();
				commandResult.params.put(key, value);
			}
			return commandResult;

		} else if (command.equals("ENTER_ROOM")) {
			// 进房间
			commandResult.command = CommandType.joinRoom;
			// A missing enabled flag counts as enabled; when it is false, no slot is copied and
			// params stays empty.
			if (intent.getEnabled() == null || intent.getEnabled()) {
				commandResult.enabled = true;

				if (semantic.getSlots().size() > 0) {
					String key = semantic.getSlots().get(0).getName();
					String value = semantic.getSlots().get(0).getValue();

					commandResult.params.put(key, value);
				}
			} else {
				commandResult.enabled = false;
			}
			return commandResult;
		} else if (command.equals("GIFT_SPEAKER")) {
			// 送礼物
			commandResult.command = CommandType.giftSend;
			// Slots are copied in order into a HashMap, so a later slot with the same name
			// overwrites an earlier one.
			for (int i = 0; i < semantic.getSlots().size(); i++) {
				String key = semantic.getSlots().get(i).getName();
				String value = semantic.getSlots().get(i).getValue();
				commandResult.params.put(key, value);
			}

			if (intent.getEnabled() == null || intent.getEnabled()) {
				commandResult.enabled = true;
			} else {
				commandResult.enabled = false;
			}

			return commandResult;
		} else if (command.equals("RANDOM_NAME")) {
			// 取名字
			commandResult.command = CommandType.randomName;
			return commandResult;
		} else if (command.equals("CMD_CANCEL")) {
			// 取消
			commandResult.command = CommandType.cancel;
			return commandResult;
		} else if (command.equals("CMD_OK")) {
			// OK
			commandResult.command = CommandType.ok;
			return commandResult;
		} else if (command.equals("RANDOM_TALK")) {
			// 说话
			commandResult.command = CommandType.randomTalk;
			return commandResult;
		}else if (command.equals("LIKE_SPEAKER")) {
			// 喜欢
			for (int i = 0; i < semantic.getSlots().size(); i++) {
				String key = semantic.getSlots().get(i).getName();
				String value = semantic.getSlots().get(i).getValue();
				commandResult.params.put(key, value);
			}
			commandResult.command = CommandType.likeSpeaker;
			return commandResult;
		}

		
		// Any intent name not matched above falls through to unKnown.
		return new CommandResult(CommandType.unKnown);
	}

	/**
	 * 转换出房间Id
	 */
	public int parseRoomId(String text) {

		// lastIndexOf means the final occurrence of each keyword is the one that counts.
		int joinIndex = text.lastIndexOf("加入");// 包含有加入
		int enterIndex = text.lastIndexOf("进入");// 包含有进入

		if (joinIndex != -1 || enterIndex != -1) {
			int numberStart = 0;
			if (joinIndex != -1) {
				numberStart = joinIndex + 2;
			}

			// When both keywords appear, the enter keyword's position wins whichever comes first;
			// the +2 skips the two-character keyword. Example: "加入12号" gives joinIndex 0,
			// numberStart 2, marker at 4, substring "12", result 12.
			if (enterIndex != -1) {
				numberStart = enterIndex + 2;
			}

			// The marker is looked for after the keyword, so one placed before it is not used.
			int markerIndex = text.indexOf("号", numberStart);

			if (markerIndex != -1) {
				String str = text.substring(numberStart, markerIndex);
				try {
					// Anything other than plain digits between keyword and marker, such as "加入
					// 12号" or "加入号", throws here and the method ends at -1.
					return Integer.parseInt(str);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		// -1 means neither keyword, no 号 marker after it, or no digits between them was found.
		return -1;
	}

	public int randomInt(int maxLen) {
		// Scales into [1, maxLen) and truncates, so the result runs from 1 to maxLen - 1; with
		// maxLen 5, d lies in [1, 5) and the result is 1 to 4.
		double d = Math.random() * (maxLen - 1) + 1;
		return (int) d;
	}

	/**
	 * Command kinds parseCommand can return; unKnown covers every unmatched or unparsable event.
	 */
	public enum CommandType {
		/**
		 * 未知
		 */
		unKnown,
		/**
		 * 创建房间
		 */
		creatRoom,
		/**
		 * 加入房间
		 */
		joinRoom,
		/**
		 * 加入随机房间
		 */
		joinRandomRoom,
		/**
		 * 离开房间
		 */
		leaveRoom,
		/**
		 * 上麦
		 */
		joinSpeak,
		/**
		 * 下麦
		 */
		leaveSpeak,
		/**
		 * 开麦
		 */
		enableMic,
		/**
		 * 关麦
		 */
		disAbleMic,
		/**
		 * 随机取名字
		 */
		randomName,
		/**
		 * 取消
		 */
		cancel,
		/**
		 * 确认
		 */
		ok,
		/**
		 * 送礼物
		 */
		giftSend, 
		/**
		 * 说话
		 */
		randomTalk,
		/**
		 * 喜欢
		 */
		likeSpeaker
	}

	/**
	 * Inner non-static class, so each instance needs an enclosing CommandParser; parseCommand
	 * provides one by building results itself.
	 */
	public class CommandResult {
		public CommandResult(CommandType command) {
			this.command = command;
			this.params = new HashMap<>();
		}

		public CommandResult() {
			this.command = CommandType.unKnown;
			this.params = new HashMap<>();
		}

		public CommandType command;
		/**
		 * Defaults to true; only the enter-room and gift branches set it, so every other command
		 * reports true.
		 */
		public Boolean enabled = true;
		/**
		 * Maps slot name to slot value; never null, since both constructors create it.
		 */
		public Map<String, String> params;
		public String text;
	}

}
