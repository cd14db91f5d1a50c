// Stand-in for the Egret runtime (a whole engine, not rebuilt here): it keeps what the app hands it,
// gives a plain view that shows the loading view, and records what is sent to the game and each lifecycle call.
// The game's side is played by calling a registered interface's callback(String).
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretGameEngine {
    public HashMap<String, Object> options;
    public View loadingView;
    public FrameLayout view;
    public final Map<String, Object> interfaces = new HashMap<String, Object>();
    /** "name message", one entry for each callEgretInterface */
    public final List<String> sent = new ArrayList<String>();
    public final List<String> lifecycle = new ArrayList<String>();

    public void game_engine_set_options(HashMap<String, Object> options) {
        this.options = options;
    }

    public void game_engine_set_loading_view(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setRuntimeInterface(String name, Object runtimeInterface) {
        interfaces.put(name, runtimeInterface);
    }

    public void game_engine_init(Context context) {
        view = new FrameLayout(context);
        if (loadingView != null) {
            view.addView(loadingView);
        }
        lifecycle.add("init");
    }

    public View game_engine_get_view() {
        return view;
    }

    public void callEgretInterface(String name, String message) {
        sent.add(name + " " + message);
    }

    public void game_engine_onPause() {
        lifecycle.add("pause");
    }

    public void game_engine_onResume() {
        lifecycle.add("resume");
    }

    public void game_engine_onStop() {
        lifecycle.add("stop");
    }
}
