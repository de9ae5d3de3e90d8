/*
 * Registers handlers for five friend-related events in one call. FriendListener is a HashMap whose
 * constructor fills it with one callback per event name. Each callback forwards its unpacked
 * result to an abstract method that the subclass implements. friendInit then sends the whole map
 * to the friend_init function of native.core.init. All five event callbacks report isRetained as
 * true and, like the other services, take the first element of the result array, log exceptions
 * from onResult and turn onFail into onFailure.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendHandlers extends Service {

    public FriendHandlers(ISDK sdk) {
        super(sdk);
    }

    /**
     * listener is the whole listener map, sent as one argument, so every friend event handler is
     * registered in a single call.
     */
    public void friendInit(FriendListener listener){
        // The map is sent with whatever entries it holds at this moment, so a subclass that
        // removed or overwrote one of the five keys changes which handlers are registered.
        handler.invoke("native.core.init","friend_init",listener);
    }

    /**
     * isRetained returns true here and in the other four friend-event callbacks, unlike every
     * callback in Common except JsCallback, and every callback in Config.
     */
    public static abstract class InfoFriendAdd extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONArray nexts);

        public void onFailure(){}

        public final boolean isRetained(){ return true; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                // optJSONArray(0) gives null when the first element is absent or not an array, so
                // infoFriendAdd can receive null.
                onResult(jsonArray.optJSONArray(0));
            }catch (Exception e){
                Log.w("FriendHandlers", "InfoFriendAdd#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }
    }



    public static abstract class InfoFriendDel extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONArray datas);

        public void onFailure(){}

        public final boolean isRetained(){ return true; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optJSONArray(0));
            }catch (Exception e){
                Log.w("FriendHandlers", "InfoFriendDel#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }
    }



    public static abstract class InfoFriendApply extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONArray param);

        public void onFailure(){}

        public final boolean isRetained(){ return true; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optJSONArray(0));
            }catch (Exception e){
                Log.w("FriendHandlers", "InfoFriendApply#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }
    }


    /**
     * The only friend event whose payload is read as a JSONObject rather than a JSONArray; a
     * non-object first element arrives as null.
     */
    public static abstract class InfoFriendApplyRefuse extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONObject param);
        public void onFailure(){}

        public final boolean isRetained(){ return true; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optJSONObject(0));
            }catch (Exception e){
                Log.w("FriendHandlers", "InfoFriendApplyRefuse#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }
    }

    public static abstract class InfoFriendInfoChange extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONArray openids);
        public void onFailure(){}
        public final boolean isRetained(){ return true; }

        @Override
        public final void onSuccess(JSONArray jsonArray) {
            try {
                onResult(jsonArray.optJSONArray(0));
            }catch (Exception e){
                Log.w("FriendHandlers", "InfoFriendInfoChange#onSuccess exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String msg) {
            onFailure();
        }
    }




    /**
     * Raw HashMap keyed by event name with SdkCallback values; a subclass only implements the five
     * abstract methods, and the anonymous callbacks built in the constructor call them when
     * results arrive.
     */
    public static abstract class FriendListener extends HashMap{
        public FriendListener(){
            // The anonymous callbacks are inner instances bound to this map, so when they are
            // invoked later the abstract methods run on the subclass object, even though the
            // callbacks are created before the subclass constructor body runs.
            put("info_friend_add",new InfoFriendAdd() {
                @Override
                public void onResult(JSONArray nexts) {
                    infoFriendAdd(nexts);
                }
            });
            put("info_friend_del", new InfoFriendDel() {

                @Override
                public void onResult(JSONArray nexts) {
                    infoFriendDel(nexts);
                }
            });
            put("info_friend_apply", new InfoFriendApply() {
                @Override
                public void onResult(JSONArray nexts) {
                    infoFriendApply(nexts);
                }
            });
            put("info_friend_apply_refuse", new InfoFriendApplyRefuse() {
                @Override
                public void onResult(JSONObject nexts) {
                    infoFriendApplyRefuse(nexts);
                }
            });

            // None of these anonymous callbacks overrides onFailure, so a failure on any event
            // ends in the empty default, and FriendListener offers no method for it.
            put("info_friend_info_change", new InfoFriendInfoChange() {
                @Override
                public void onResult(JSONArray nexts) {
                    infoFriendInfoChange(nexts);
                }
            });
        }



        /**
         * Receives the array unpacked by InfoFriendAdd, which is null when the first element was
         * not an array.
         */
        public abstract void infoFriendAdd(JSONArray datas);



        public abstract void infoFriendDel(JSONArray datas);



        public abstract void infoFriendApply(JSONArray param);


        /**
         * Receives the JSONObject unpacked by InfoFriendApplyRefuse, which is null when the first
         * element was not an object.
         */
        public abstract  void infoFriendApplyRefuse(JSONObject param);

        public abstract  void  infoFriendInfoChange(JSONArray openids);
    }

}
