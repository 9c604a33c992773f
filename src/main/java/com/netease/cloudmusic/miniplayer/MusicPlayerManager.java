/*
 * Drives playback of a MusicInfo list (play type 2) by handing list work to innerManager, a
 * PlayerList that RefListPlayerManager.createPlayStrategy picks by play mode. createRefSource
 * builds that list from the bundle content. A play-mode change replaces it with a new strategy
 * moved to the old current index. Handler messages change the mode, insert songs to play next or
 * set a song's liked flag. onMessageObject inserts songs too, and advances when the first song is
 * not current. Song start and end are reported through PlayAnalyseHelper with maps built here.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.netease.cloudmusic.mini.player.PlayerLog;
import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.consts.NeteaseMusicConst.PLAY_COMMAND;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.IPlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.PlayAnalyseHelper;
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle;
import com.netease.cloudmusic.mini.player.service.PlayService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class MusicPlayerManager extends DelegatingPlayerManager<MusicInfo> {

    public static final String TAG = "MusicPlayerManager";
    /**
     * Counts goNextDataSource advances since the last onPrepared. Once it reaches the list size,
     * the next call returns null and restarts the count, so a full pass of songs that never
     * prepare stops advancing.
     */
    public int playCount = 0;
    /**
     * Read from the bundle on construction and on each updatePlayerManager, then passed to
     * createPlayStrategy.
     */
    public boolean fromPlayAll = false;

    public MusicPlayerManager(PlayerListManagerParamsBundle paramsBundle) {
        super(paramsBundle);

        fromPlayAll = paramsBundle.isFromPlayAll();
    }

    @Override
    public boolean canSwitchByUser() {
        return true;
    }

    @Override
    public int getPlayType() {
        return 2;
    }

    /**
     * Content must be a List of MusicInfo or a single MusicInfo. Anything else, null included,
     * throws a RuntimeException, and a list element of another type surfaces as the caught
     * ClassCastException. The start song is the one at position, or the first when position is out
     * of range. An empty list has no start song and is only logged.
     */
    @Override
    public PlayerList<MusicInfo> createRefSource(PlayerListManagerParamsBundle paramsBundle, MusicEndConfig config) {
        List<MusicInfo> refs = new ArrayList<>();
        List<Long> validatedIds = new ArrayList<>();
        Serializable content = paramsBundle.getContent();
        PlayExtraInfo currentPlayExtraInfo = paramsBundle.getCurrentPlayExtraInfo();
        if ((content instanceof List)) {
            try {
                List<MusicInfo>  data = (List<MusicInfo> )content;
                for (MusicInfo musicInfo : data){
                    refs.add(musicInfo);
                    validatedIds.add(musicInfo.getFilterMusicId());
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                throw new RuntimeException("content error:" + content);
            }
        }else if(content instanceof MusicInfo){
            MusicInfo musicInfo = (MusicInfo) content;
            refs.add(musicInfo);
            validatedIds.add(musicInfo.getFilterMusicId());
        }else{
            throw new RuntimeException("content error:" + content);
        }
        int position = paramsBundle.getPosition();
        int playMode = paramsBundle.getPlayMode();
        boolean isFromPlayOtherSource = paramsBundle.isFromNewPlaySource();
        MusicInfo currentRef = null;
        if(refs.isEmpty()){
            PlayerLog.logStage(TAG, "initPlayerList_empty_musics");
        }else{
            int index = position;
            if(index >= refs.size() || index < 0){
                index = 0;
            }
            currentRef = refs.get(index);
        }

        PlayerList<MusicInfo> playerList = RefListPlayerManager.createPlayStrategy(playService, refs, playMode, currentRef, fromPlayAll, isFromPlayOtherSource, currentPlayExtraInfo,null, true);
        playerList.moveTo(position, false);
        return playerList;
    }

    /**
     * Replaces the inner list with one built from the new bundle and sets the static maxTime,
     * shared through DelegatingPlayerManager, to Long.MAX_VALUE.
     */
    @Override
    public IPlayerManager updatePlayerManager(PlayerListManagerParamsBundle params, MusicEndConfig config) {
        fromPlayAll = params.isFromPlayAll();
        DelegatingPlayerManager.maxTime = Long.MAX_VALUE;

        innerManager = createRefSource(params, config);
        return this;
    }

    @Override
    public void onSwitchPlayerManager(PlayerListManagerParamsBundle params, MusicEndConfig config) {
        DelegatingPlayerManager.maxTime = Long.MAX_VALUE;
        super.onSwitchPlayerManager(params, config);
    }

    @Override
    public boolean checkIfStopWhenPlayComplete() {
        return false;
    }

    /**
     * showLoading goes to onMusicEnd as the user-action flag and to getSourceForSwitch as 1 or 0.
     * A natural end in one-loop mode asks for the present song again, and every other case asks
     * for the next one.
     */
    @Override
    public IDataSource goNextDataSource(boolean showLoading, MusicEndConfig config) {
        // 自然播完 showLoading为false
        if (playCount >= innerManager.getRefs().size()) {
            playCount = 0;
            return null;
        }
        ++playCount;

        onMusicEnd(showLoading, -1, config);
        BasePlayerManager.SwitchType type;
        // 自然播完且单曲循环时，使用SwitchType.PRESENT
        if (!showLoading && playService.isPlayModeOneLoop()) {
            type = BasePlayerManager.SwitchType.PRESENT;
        } else {
            type = BasePlayerManager.SwitchType.NEXT;
        }
        return getSourceForSwitch(type, showLoading ? 1 : 0);
    }

    /**
     * goNextMusic, goPriviousMusic and the moveTo methods move the inner list's current entry.
     * getNextRef, getPrevRef, getNextMusic and getPrevMusic only peek.
     */
    @Override
    public MusicInfo goNextMusic() {
        return innerManager.getNextRef();
    }

    @Override
    public MusicInfo goPriviousMusic() {
        return innerManager.getPrevRef();
    }

    /**
     * Ends the current song as a user action, then seeks to ref by id; a song not in the list
     * leaves the current entry unchanged.
     */
    @Override
    public void goToPlayRef(MusicInfo ref, int pos, MusicEndConfig config) {
        onMusicEnd(true, -1,config);
        this.innerManager.findRef(ref);
        resume();
    }

    @Override
    public MusicInfo getNextRef() {
        return innerManager.peekNextRef();
    }

    @Override
    public MusicInfo getPrevRef() {
        return innerManager.peekPrevRef();
    }

    @Override
    public MusicInfo getCurrentRef() {
        return innerManager.getCurrentRef();
    }

    public MusicInfo moveToNextMusic() {
        return this.innerManager.getNextRef();
    }

    @Override
    public void logMusicEnd(Boolean isUserAction,int reason,MusicEndConfig config) {
        PlayAnalyseHelper.INSTANCE.reportPlayEnd(getCurrentMusic(),
                buildEndLogMap(isUserAction,reason));
    }

    /**
     * The start report always uses file 1 and time 0, unlike the end report from buildEndLogMap.
     */
    @Override
    public void logMusicStart() {
        HashMap<String, Object> logMap = new HashMap<>();
        logMap.put("file", 1);
        logMap.put("time", 0d);
        logMap.put("end", "");
        logMap.put("mode", getPlayModeName(getPlayMode()));
        PlayAnalyseHelper.INSTANCE.reportPlayStart(getCurrentMusic(),logMap);
    }

    public MusicInfo moveToPrevMusic() {
        return this.innerManager.getPrevRef();
    }

    @Override
    public String getCacheKey(MusicInfo music, int fee) {
        return null;
    }

    @Override
    public MusicInfo getNextMusic() {
        return innerManager.peekNextRef();
    }

    @Override
    public IDataSource getDataSource() {
        return getDataSourceForType(BasePlayerManager.SwitchType.PRESENT);
    }

    /**
     * Falls back to 1 before an inner list exists.
     */
    @Override
    public int getPlayMode() {
        if(innerManager != null) {
            return innerManager.getPlayMode();
        }
        return 1;
    }

    @Override
    public MusicInfo getPrevMusic() {
        return innerManager.peekPrevRef();
    }

    @Override
    public MusicInfo getCurrentMusic(){
        return this.innerManager.getCurrentRef();
    }

    @Override
    public List<MusicInfo> getMusics() {
        return this.innerManager.getRefs();
    }

    public void refreshCover(){
        playService.sendCoverToClient();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {

    }

    @Override
    public void onDestroy() {
        unRegisterReceiver();
    }

    /**
     * When the first song is already current, the rest are inserted only if there are more; the
     * inner list's insertion filters out the current song. Otherwise the current song ends as a
     * user action, all songs go in after it and the list steps forward. Example with a circulation
     * list: current C at index 2 and songs [X, Y] put X and Y at 3 and 4, and the step makes X
     * current. Playback resumes in both cases.
     */
    @Override
    public void onMessageObject(Object object){
        List<MusicInfo> refs = toMusicList(object);
        if(refs == null || refs.size() == 0){
            return;
        }
        MusicInfo firstRef = refs.get(0);
        MusicInfo currentRef = getCurrentRef();
        if(currentRef != null && firstRef.getId().equals(currentRef.getId())){
            if(refs.size() > 1){
                this.innerManager.filterRefs(refs);
            }
        }else{
            onMusicEnd(true, -1, null);
            this.innerManager.filterRefs(refs);
            this.goNextMusic();
        }
        this.resume();
    }

    public ArrayList<MusicInfo> toMusicList(Object object) {

        return super.wrapAsList(MusicInfo.class,object);
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        Object object = msg.obj;
        Intent intent = null;

        if (object instanceof Intent){
            intent = (Intent)object;
        }

        String musicId;
        switch (msg.what) {

            // The strategy is rebuilt when the service reports a mode change, and also when mode 2
            // is asked for while the inner list is already a ShufflePlayList. The new list starts
            // at the old current index, and the old list is bound to it. The cover is resent when
            // the mode moves into or out of 2.
            case PLAY_COMMAND.PLAYMODE_CHANGE: {
                int oldplayMode = playService.getPlayMode();
                int newplayMode = msg.arg1;

                Log.d(TAG, "setPlayResource1: "+ "\n playType: " + getPlayType() + "\n newplayMode: " + newplayMode + "\n oldplayType: "+ oldplayMode + ","+ (getRefs() != null? getRefs().size() : 0));

                boolean changedModel=playService.switchPlayModeWithCurPlayType(newplayMode, getPlayType());

                if(changedModel || (newplayMode == 2 && innerManager instanceof ShufflePlayList)){
                    PlayerList<MusicInfo> oldInner = this.innerManager;
                    this.innerManager = RefListPlayerManager.createPlayStrategy(this.playService, this.getRefs(),
                            newplayMode, this.getCurrentRef(), false, true, null, msg.obj, true);
                    this.innerManager.moveTo(oldInner!= null ? oldInner.getCurrentIndex() : 0, true);
                    if(oldInner!= null)
                        oldInner.bindPlayerList(this.innerManager);
                }
                if(oldplayMode != newplayMode && (oldplayMode == 2 || newplayMode == 2)){
                    this.refreshCover();
                }

                break;
            }
            case PLAY_COMMAND.ADD_NEXT_PLAY: {
                this.addNextToPlay(msg.obj);
                break;
            }
            // Only the first song with a matching id gets the flag, and the cast requires msg.obj
            // to be an Intent.
            case PLAY_COMMAND.MUSIC_LIKE: {
                intent = (Intent) object;
                musicId = intent.getStringExtra("music_id");
                boolean musicLiked = intent.getBooleanExtra("music_liked", false);
                List<MusicInfo> musicInfos = innerManager.getRefs();
                for(MusicInfo musicInfo : musicInfos){
                    if(Objects.equals(musicInfo.getId(), musicId)){
                        musicInfo.setLiked(musicLiked);
                        return;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onPrepared() {
        playCount = 0;
    }

    /**
     * Only an HTTP source, or no data source at all, gives 4; every other source type gives 2.
     */
    public final int getFileType() {
        // 记录当前歌曲是本地(2) or 在线(4)
        int fileType;
        IDataSource dataSource = playService.getPlayBackDataSource();
        if (dataSource != null) {
            if ((dataSource.getDataSourceType() == IDataSource.DataSourceType.HTTP)) {
                fileType = 4;
            } else {
                fileType = 2;
            }
        } else {
            fileType = 4;
        }

        return fileType;
    }

    /**
     * Returns an empty map when nothing is current; otherwise it holds file type, played time for
     * the song's real id, stop reason and mode name.
     */
    public final HashMap<String, Object> buildEndLogMap(Boolean isUserAction,int reason){

        HashMap<String, Object> extra = new HashMap<>();
        MusicInfo curMusic = this.getCurrentMusic();

        if (curMusic == null){
            return extra;
        }
        int fileType = getFileType();
        extra.put("file", fileType);
        extra.put("time", PlayService.getPlayedTimeWithSpeed(curMusic.getRealMusicId()));
        extra.put("end", getStopReason(isUserAction,reason));
        extra.put("mode", getPlayModeName(getPlayMode()));

        return extra;
    }

    /**
     * Same rebuild as the play-mode message, but unconditional and with no message object passed
     * to the strategy.
     */
    public void changePlayMode(int oldPlayMode, int newPlayMode) {

        Log.i("devuser","performChangePlayMode: "+oldPlayMode+","+newPlayMode);

        PlayerList<MusicInfo> oldInner = this.innerManager;
        PlayerList<MusicInfo> refStrategy = RefListPlayerManager.createPlayStrategy(this.playService, this.getRefs(),
                newPlayMode, this.getCurrentRef(),false, true,null,null, true);

        this.innerManager = refStrategy;
        this.innerManager.moveTo(oldInner != null ? oldInner.getCurrentIndex() : 0, true);
        if (oldInner != null) {
            oldInner.bindPlayerList(this.innerManager);
        }
    }
    /**
     * Any reason other than -1 wins. Then null isUserAction gives "interrupt", true "ui", false
     * "playend". Example: (true, -1) gives "ui".
     */
    public static String getStopReason(Boolean isUserAction, int reason){
        if (reason != -1){
            return "exception";
        }else if (isUserAction == null){
            return "interrupt";
        }else if (isUserAction){
            return "ui";
        }
        return "playend";
    }

    /**
     * Any mode other than 2 or 3, 1 included, maps to "circulation".
     */
    public final String getPlayModeName(int playMode){
        String playModeName;
        switch (playMode){
            case 2:
                playModeName = "random";
                break;
            case 3:
                playModeName = "single";
                break;
            default:
                playModeName = "circulation";
                break;
        }
        return playModeName;
    }

    /**
     * Removes the song from the inner list through removeRef; with an AbstractPlayList the
     * returned entry is the one current afterwards.
     */
    public MusicInfo findMusicRef(MusicInfo musicInfo){
        return this.innerManager.removeRef(musicInfo);
    }

    public MusicInfo locateMusicRef(MusicInfo musicInfo){
        return this.innerManager.findRef(musicInfo);
    }


    /**
     * Inserts the songs after the current one without switching playback. An AbstractPlayList's
     * insertion removes nulls and the current song from the passed list, so its size can drop to
     * zero before the first entry is read for the log. The ADD_NEXT_PLAY event is sent only when
     * the first song was not already current, and the cover is resent either way.
     */
    public void addNextToPlay(Object object) {
        ArrayList<MusicInfo> list = toMusicList(object);
        if(list == null || list.size() == 0){
            return;
        }
        MusicInfo firstRef = list.get(0);
        MusicInfo currentRef = getCurrentMusic();
        if(currentRef != null && Objects.equals(firstRef.getId(), currentRef.getId())){
            if(list.size() > 0) {
                innerManager.filterRefs(list);
            }
        }else {
            innerManager.filterRefs(list);
            if (list.size() > 0) {
                MusicInfo info = list.get(0);
                PlayerLog.logStage(TAG, "addNextToPlayRefs after add", PlayerLog
                                .keyVals("currentIndex",  getCurrentIndex(),"musicName", info.getMusicName(), "songSize",
                                        innerManager.getRefs().size()));
            }
            this.onPlayEvent(PLAY_COMMAND.ADD_NEXT_PLAY, 0, this.getCurrentIndex(), null);
        }
        this.playService.sendCoverToClient();
    }
}
