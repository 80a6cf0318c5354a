// Stand-in for the speech SDK's event listener.
package com.iflytek.aiui;

public interface AIUIListener {

    void onEvent(AIUIEvent event);
}
