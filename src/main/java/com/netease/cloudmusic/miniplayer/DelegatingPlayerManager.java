/*
 * Player manager that hands list state (index, refs, removal) to an inner PlayerList, which the
 * subclass builds in createRefSource. The constructor builds that list through
 * updatePlayerManager, and later calls to updatePlayerManager replace it. Player messages that
 * reset or clear stop the service and empty the inner list. Play-now messages pass their payload
 * to the subclass and can seek afterwards.
 */
package com.netease.cloudmusic.miniplayer;

import android.os.Message;

import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.consts.NeteaseMusicConst.PLAY_COMMAND;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.IPlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle;

import java.util.ArrayList;
import java.util.List;

public abstract class DelegatingPlayerManager<T> extends BasePlayerManager<T> {

    public PlayerList<T> innerManager;
    public static long maxTime = Long.MAX_VALUE;

    public DelegatingPlayerManager(PlayerListManagerParamsBundle playerListManagerParamsBundle) {
        super(playerListManagerParamsBundle);
        // createRefSource runs inside this constructor, before the concrete subclass's own field
        // initializers, so it must not depend on them.
        updatePlayerManager(playerListManagerParamsBundle, null);
    }

    //兼容musicInfo转化为List<musicInfo>
    public ArrayList<T> wrapAsList(final Class<T> tClass, final Object list) {
        ArrayList<T> data = new ArrayList<T>();
        if (list == null) {
            return data;
        }
        if (tClass.isAssignableFrom(list.getClass())) {
            data.add((T) list);
        } else if (list instanceof ArrayList) {
            data.addAll(((ArrayList<T>) list));
        }
        return data;
    }

    public abstract PlayerList createRefSource(PlayerListManagerParamsBundle playerListManagerParamsBundle, MusicEndConfig endConfig);

    /**
     * Stops the service before emptying the inner list, so nothing keeps playing from refs that
     * have been cleared.
     */
    public final void stopPlayback() {
        playService.stop(null, -1);
        if (innerManager != null) {
            innerManager.reset();
        }
    }

    @Override
    public int getCurrentIndex() {
        // These delegates need innerManager to be non-null, so createRefSource must return a list.
        return innerManager.getCurrentIndex();
    }

    @Override
    public T getCurrentRef() {
        return innerManager.getCurrentRef();
    }

    @Override
    public T getNextRef() {
        return innerManager.peekNextRef();
    }

    @Override
    public T getPrevRef() {
        return innerManager.peekNextRef();
    }

    @Override
    public List<T> getRefs() {
        return innerManager.getAllRefs();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case PLAY_COMMAND.RESET_PLAYER:
            case PLAY_COMMAND.CLEAR_PLAYLIST_AND_STOP:
                stopPlayback();
                break;
            case PLAY_COMMAND.ADD_NEXT_PLAY_NOW:
                onMessageObject(msg.obj);
                // arg1 is a seek position, and 0 means no seek. The seek runs after
                // onMessageObject has loaded the payload.
                if (msg.arg1 != 0) {
                    playService.seek(msg.arg1);
                }
                break;
        }
    }

    public abstract void onMessageObject(Object result);

    @Override
    public void onDestroy() {
        unRegisterReceiver();
    }

    @Override
    public MusicInfo removeMusic(MusicInfo toDelOrigin) {
        innerManager.removeMusic(toDelOrigin);
        // The argument is returned whatever the inner list did with it.
        return toDelOrigin;
    }

    @Override
    public IPlayerManager updatePlayerManager(PlayerListManagerParamsBundle playerListManagerParamsBundle, MusicEndConfig endConfig) {
        // The previous inner list is replaced without being reset.
        innerManager = createRefSource(playerListManagerParamsBundle, endConfig);
        return this;
    }

    // 根据是否由用户触发以及结束类型得到停止原因
    public static String getStopReason(Boolean byUser, int excSource) {
        String stopReason = "";
        if (excSource != -1) {
            stopReason = "exception";
        } else {

            if (byUser == null) {
                stopReason = "interrupt";
            } else {
                stopReason = byUser ? "ui" : "playend";
            }
        }
        return stopReason;
    }
}
