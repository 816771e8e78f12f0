/*
 * Declares the app's HTTP API as a Retrofit interface that Retrofit.create turns into a proxy,
 * with each abstract method mapped to one server endpoint. The body parameter is serialized by the
 * Retrofit instance's converter, and the response is parsed into the declared result type. Nothing
 * is sent until the caller runs execute() or enqueue() on the returned Call. A Call runs only
 * once, so a retry needs clone(). The methods share no state with each other; each call is
 * independent of the rest.
 */
package com.garbevan.artduel;

import com.garbevan.artduel.dbClasses.AchivResult;
import com.garbevan.artduel.dbClasses.AlertInfo;
import com.garbevan.artduel.dbClasses.BuyBrushInfo;
import com.garbevan.artduel.dbClasses.BuyBrushResult;
import com.garbevan.artduel.dbClasses.BuyCoinsInfo;
import com.garbevan.artduel.dbClasses.BuyCoinsResult;
import com.garbevan.artduel.dbClasses.BuyColorResult;
import com.garbevan.artduel.dbClasses.BuyColorsInfo;
import com.garbevan.artduel.dbClasses.BuyLoginColorInfo;
import com.garbevan.artduel.dbClasses.BuyLoginColorResult;
import com.garbevan.artduel.dbClasses.ColorsEditInfo;
import com.garbevan.artduel.dbClasses.CompleteInfo;
import com.garbevan.artduel.dbClasses.DeleteGameInfo;
import com.garbevan.artduel.dbClasses.EventMoveResult;
import com.garbevan.artduel.dbClasses.EventResultNew;
import com.garbevan.artduel.dbClasses.FinalEventResult;
import com.garbevan.artduel.dbClasses.GalleryInfo;
import com.garbevan.artduel.dbClasses.GalleryResult;
import com.garbevan.artduel.dbClasses.GetVKFriendsInfo;
import com.garbevan.artduel.dbClasses.HistoryResult;
import com.garbevan.artduel.dbClasses.LikeGalleryInfo;
import com.garbevan.artduel.dbClasses.LikeInfo;
import com.garbevan.artduel.dbClasses.LoginInfo;
import com.garbevan.artduel.dbClasses.LoginResult;
import com.garbevan.artduel.dbClasses.MessageUsInfo;
import com.garbevan.artduel.dbClasses.MovesResult;
import com.garbevan.artduel.dbClasses.NewGameInfo;
import com.garbevan.artduel.dbClasses.NewWordInfo;
import com.garbevan.artduel.dbClasses.NextActivities;
import com.garbevan.artduel.dbClasses.NextActivitiesInfo;
import com.garbevan.artduel.dbClasses.NextActivitiesOffline;
import com.garbevan.artduel.dbClasses.NextActivitiesOfflineInfo;
import com.garbevan.artduel.dbClasses.PictureByIdInfo;
import com.garbevan.artduel.dbClasses.PictureResult;
import com.garbevan.artduel.dbClasses.PublicateResult;
import com.garbevan.artduel.dbClasses.RatingResult;
import com.garbevan.artduel.dbClasses.RegisterInfo;
import com.garbevan.artduel.dbClasses.RegisterLoginsSimpleResult;
import com.garbevan.artduel.dbClasses.RollResult;
import com.garbevan.artduel.dbClasses.RollSearchResult;
import com.garbevan.artduel.dbClasses.RollsEconomInfo;
import com.garbevan.artduel.dbClasses.SaveGameInfo;
import com.garbevan.artduel.dbClasses.SearchPeoples;
import com.garbevan.artduel.dbClasses.SearchUserInfo;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.StatisticInfo;
import com.garbevan.artduel.dbClasses.StatisticResult;
import com.garbevan.artduel.dbClasses.TakeAchivInfo;
import com.garbevan.artduel.dbClasses.TakeAchivResult;
import com.garbevan.artduel.dbClasses.UpdateAccountInfo;
import com.garbevan.artduel.dbClasses.UpdateWordResult;
import com.garbevan.artduel.dbClasses.UserNoteInfo;
import com.garbevan.artduel.dbClasses.VkNewGameInfo;
import com.garbevan.artduel.dbClasses.VkSaveInfo;
import com.garbevan.artduel.dbClasses.WordClass;
import com.garbevan.artduel.dbClasses.WordInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Every path begins with "/", so Retrofit resolves it against the host root of the base URL and
 * drops any path the base URL carries. For a base URL whose path is /api/, "/loginuser/" still
 * targets /loginuser/ on that host.
 */
public interface DrawDuelService {
    /**
     * Registration answers with RegisterLoginsSimpleResult, a different type from the LoginResult
     * that LoginUser returns, so the two responses are read through different classes.
     */
    @POST("/registeruser/")
    Call<RegisterLoginsSimpleResult> RegisterUser(@Body RegisterInfo registerInfo);

    @POST("/loginuser/")
    Call<LoginResult> LoginUser(@Body LoginInfo loginInfo);

    /**
     * NewGameInfo is also the body of GetGamesApi; the two calls differ only in endpoint and
     * result type.
     */
    @POST("/newgameapi/")
    Call<NextActivities> NewGameApi(@Body NewGameInfo newGameInfo);

    @POST("/newwordapi/")
    Call<SimpleResult> NewWordApi(@Body NewWordInfo newWordInfo);

    @POST("/getgamesapi/")
    Call<MovesResult> GetGamesApi(@Body NewGameInfo newGameInfo);

    /**
     * NotifyUser, GetNextActivities, NewGameApi and StartGameById all answer with NextActivities,
     * so one handler for that type can read any of them.
     */
    @POST("/notifyuser/")
    Call<NextActivities> NotifyUser(@Body NextActivitiesInfo nextActivitiesInfo);

    @POST("/nextactivities/")
    Call<NextActivities> GetNextActivities(@Body NextActivitiesInfo nextActivitiesInfo);

    @POST("/completegame/")
    Call<SimpleResult> CompleteGame(@Body CompleteInfo completeInfo);

    @POST("/likedislike/")
    Call<SimpleResult> LikeDislike(@Body LikeInfo likeInfo);

    /**
     * EditColors and BuyColor share the BuyColorResult response but take different bodies.
     */
    @POST("/editcolors/")
    Call<BuyColorResult> EditColors(@Body ColorsEditInfo colorsEditInfo);

    @POST("/buycolor/")
    Call<BuyColorResult> BuyColor(@Body BuyColorsInfo buyColorsInfo);

    /**
     * The only GET here: it sends no body, requests the host root of the base URL and parses the
     * answer as WordClass.
     */
    @GET("/")
    Call<WordClass> getWord1();

    @POST("/getstatistic/")
    Call<StatisticResult> GetStatistic(@Body StatisticInfo statisticInfo);

    /**
     * Shares UpdateWordResult and the SimpleInfo body with GetNewWordsVideo.
     */
    @POST("/getnewwords/")
    Call<UpdateWordResult> GetNewWords(@Body SimpleInfo simpleInfo);

    @POST("/updateaccountinfo/")
    Call<SimpleResult> UpdateAccount(@Body UpdateAccountInfo updateAccountInfo);

    @POST("/savevkid/")
    Call<SimpleResult> SaveVkId(@Body VkSaveInfo vkSaveInfo);

    @POST("/deletegame/")
    Call<SimpleResult> DeleteGame(@Body DeleteGameInfo deleteGameInfo);

    /**
     * RollsEconomInfo is the body of both GetRolls and GetEvent.
     */
    @POST("/getrolls/")
    Call<RollResult> GetRolls(@Body RollsEconomInfo rollsEconomInfo);

    @POST("/updatewordinfo/")
    Call<SimpleResult> UpdateWordInfo(@Body WordInfo wordInfo);

    /**
     * Returns SearchPeoples, the same type as SearchUsers, so friend lists and search results come
     * back in one shape.
     */
    @POST("/getvkfriends/")
    Call<SearchPeoples> GetVkFriends(@Body GetVKFriendsInfo getVKFriendsInfo);

    /**
     * VkNewGameInfo is also the body of RemoveFromBlackList.
     */
    @POST("/startgamebyid/")
    Call<NextActivities> StartGameById(@Body VkNewGameInfo vkNewGameInfo);

    /**
     * SimpleInfo is also sent by GetAchivments and GroupPublish.
     */
    @POST("/getratings/")
    Call<RatingResult> GetRatings(@Body SimpleInfo simpleInfo);

    /**
     * PictureByIdInfo is the body of several calls: publish, delete, get-by-id, alert and the history and event ones.
     */
    @POST("/publicatepicture/")
    Call<PublicateResult> PublicatePicture(@Body PictureByIdInfo pictureByIdInfo);

    /**
     * GalleryInfo and GalleryResult also serve GetHistory, so gallery and history lists are
     * requested and read through the same types.
     */
    @POST("/getgallery/")
    Call<GalleryResult> GetGallery(@Body GalleryInfo galleryInfo);

    @POST("/deletepicture/")
    Call<SimpleResult> DeletePicture(@Body PictureByIdInfo pictureByIdInfo);

    @POST("/getpicturebyid/")
    Call<PictureResult> GetPictureById(@Body PictureByIdInfo pictureByIdInfo);

    @POST("/getnewwordsvideo/")
    Call<UpdateWordResult> GetNewWordsVideo(@Body SimpleInfo simpleInfo);

    @POST("/alertpicture/")
    Call<SimpleResult> AlertPicture(@Body PictureByIdInfo pictureByIdInfo);

    /**
     * The purchase calls BuyBrush, BuyLoginColor, AddCoins and BuyColor each return their own
     * result type rather than SimpleResult.
     */
    @POST("/buybrush/")
    Call<BuyBrushResult> BuyBrush(@Body BuyBrushInfo buyBrushInfo);

    /**
     * LikeGalleryInfo is the body of three like calls: this one, LikeEventPicture and
     * LikeFinalEventPicture.
     */
    @POST("/likedislikepicture/")
    Call<SimpleResult> LikeDislikePicture(@Body LikeGalleryInfo likeGalleryInfo);

    @POST("/buylogincolor/")
    Call<BuyLoginColorResult> BuyLoginColor(@Body BuyLoginColorInfo buyLoginColorInfo);

    /**
     * The body sent is a BuyCoinsInfo, whatever the parameter is called; BuyCoinsResult also comes
     * back from SkipOfflineGame.
     */
    @POST("/addcoins/")
    Call<BuyCoinsResult> AddCoins(@Body BuyCoinsInfo buyBrushInfo);

    /**
     * SaveGameInfo is also the body of SaveEventDrawing.
     */
    @POST("/answeronquestion/")
    Call<SimpleResult> AnswerQuestion(@Body SaveGameInfo saveGameInfo);

    @POST("/getachivments/")
    Call<AchivResult> GetAchivments(@Body SimpleInfo simpleInfo);

    @POST("/takeachivreward/")
    Call<TakeAchivResult> TakeAchivReward(@Body TakeAchivInfo takeAchivInfo);

    @POST("/messageus/")
    Call<SimpleResult> MessageUs(@Body MessageUsInfo messageUsInfo);

    /**
     * NextActivitiesOfflineInfo and NextActivitiesOffline appear in no other call here.
     */
    @POST("/getofflinegame/")
    Call<NextActivitiesOffline> GetNextActivitiesOffline(@Body NextActivitiesOfflineInfo nextActivitiesOfflineInfo);

    /**
     * SimpleInfo is also the body of UseBombs.
     */
    @POST("/useofflineskip/")
    Call<BuyCoinsResult> SkipOfflineGame(@Body SimpleInfo simpleInfo);

    /**
     * SearchUserInfo is shared with SearchRoll, which answers with RollSearchResult instead.
     */
    @POST("/searchusers/")
    Call<SearchPeoples> SearchUsers(@Body SearchUserInfo searchUserInfo);

    @POST("/alertuser/")
    Call<SimpleResult> AlertUser(@Body AlertInfo alertInfo);

    @POST("/grouppublish/")
    Call<SimpleResult> GroupPublish(@Body SimpleInfo simpleInfo);

    @POST("/disconnectvk/")
    Call<SimpleResult> DisconnectVK(@Body SimpleInfo simpleInfo);

    @POST("/usebombs/")
    Call<SimpleResult> UseBombs(@Body SimpleInfo simpleInfo);

    @POST("/sendsimpleinfo/")
    Call<SimpleResult> SendSimpleInfo(@Body SimpleInfo simpleInfo);

    @POST("/saveusernote/")
    Call<SimpleResult> SaveUserNote(@Body UserNoteInfo userNoteInfo);

    @POST("/gethistory/")
    Call<GalleryResult> GetHistory(@Body GalleryInfo galleryInfo);

    /**
     * Among the PictureByIdInfo calls, only this one answers with HistoryResult.
     */
    @POST("/savehistorypicture/")
    Call<HistoryResult> SaveHistoryPicture(@Body PictureByIdInfo pictureByIdInfo);

    @POST("/removefromblacklist/")
    Call<SimpleResult> RemoveFromBlackList(@Body VkNewGameInfo vkNewGameInfo);

    @POST("/searchroll/")
    Call<RollSearchResult> SearchRoll(@Body SearchUserInfo searchUserInfo);

    @POST("/deleteeventpicture/")
    Call<SimpleResult> DeleteEventPicture(@Body PictureByIdInfo pictureByIdInfo);

    @POST("/updatepicture/")
    Call<SimpleResult> UpdatePicture(@Body PictureByIdInfo pictureByIdInfo);

    @POST("/alerteventpicture/")
    Call<SimpleResult> AlertEventPicture(@Body PictureByIdInfo pictureByIdInfo);

    @POST("/likeeventpicture/")
    Call<SimpleResult> LikeEventPicture(@Body LikeGalleryInfo likeGalleryInfo);

    @POST("/likefinaleventpicture/")
    Call<SimpleResult> LikeFinalEventPicture(@Body LikeGalleryInfo likeGalleryInfo);

    @POST("/saveeventdrawing/")
    Call<SimpleResult> SaveEventDrawing(@Body SaveGameInfo saveGameInfo);

    /**
     * Same body and result types as SaveVkId; only photo is set.
     */
    @POST("/saveavatar/")
    Call<SimpleResult> SaveAvatar(@Body VkSaveInfo vkSaveInfo);

    /**
     * GetEvent, EventMove and GetFinalEvent each return their own event type: EventResultNew,
     * EventMoveResult and FinalEventResult.
     */
    @POST("/getevent/")
    Call<EventResultNew> GetEvent(@Body RollsEconomInfo rollsEconomInfo);

    @POST("/eventmove/")
    Call<EventMoveResult> EventMove(@Body SimpleInfo simpleInfo);

    @POST("/getfinalevent/")
    Call<FinalEventResult> GetFinalEvent(@Body SimpleInfo simpleInfo);
}
