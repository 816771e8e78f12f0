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
import com.garbevan.artduel.dbClasses.DisconnectVkInfo;
import com.garbevan.artduel.dbClasses.GalleryResult;
import com.garbevan.artduel.dbClasses.GetVKFriendsInfo;
import com.garbevan.artduel.dbClasses.LikeGalleryInfo;
import com.garbevan.artduel.dbClasses.LikeInfo;
import com.garbevan.artduel.dbClasses.LoginInfo;
import com.garbevan.artduel.dbClasses.LoginResult;
import com.garbevan.artduel.dbClasses.MessageUsInfo;
import com.garbevan.artduel.dbClasses.MovesInfo;
import com.garbevan.artduel.dbClasses.NewGameInfo;
import com.garbevan.artduel.dbClasses.NewWordInfo;
import com.garbevan.artduel.dbClasses.NextActivities;
import com.garbevan.artduel.dbClasses.NextActivitiesInfo;
import com.garbevan.artduel.dbClasses.NextActivitiesOffline;
import com.garbevan.artduel.dbClasses.NextActivitiesOfflineInfo;
import com.garbevan.artduel.dbClasses.PictureByIdInfo;
import com.garbevan.artduel.dbClasses.PictureResult;
import com.garbevan.artduel.dbClasses.PublicateResult;
import com.garbevan.artduel.dbClasses.RatingInfo;
import com.garbevan.artduel.dbClasses.RatingResult;
import com.garbevan.artduel.dbClasses.RegisterInfo;
import com.garbevan.artduel.dbClasses.RollResult;
import com.garbevan.artduel.dbClasses.RollsEconomInfo;
import com.garbevan.artduel.dbClasses.SaveGameInfo;
import com.garbevan.artduel.dbClasses.SearchPeoples;
import com.garbevan.artduel.dbClasses.SearchUserInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.StatisticInfo;
import com.garbevan.artduel.dbClasses.StatisticResult;
import com.garbevan.artduel.dbClasses.TakeAchivInfo;
import com.garbevan.artduel.dbClasses.TakeAchivResult;
import com.garbevan.artduel.dbClasses.UpdateAccountInfo;
import com.garbevan.artduel.dbClasses.UpdateWordInfo;
import com.garbevan.artduel.dbClasses.UpdateWordResult;
import com.garbevan.artduel.dbClasses.UseBombInfo;
import com.garbevan.artduel.dbClasses.UsersInfoVKFriends;
import com.garbevan.artduel.dbClasses.VkNewGameInfo;
import com.garbevan.artduel.dbClasses.VkSaveInfo;
import com.garbevan.artduel.dbClasses.WordClass;
import com.garbevan.artduel.dbClasses.WordInfo;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

public interface DrawDuelService {
    @POST("/registeruser/")
    void RegisterUser(@Body RegisterInfo registerInfo, Callback<SimpleResult> result);

    @POST("/loginuser/")
    void LoginUser(@Body LoginInfo loginInfo, Callback<LoginResult> result);

    /**
     * NewGameInfo is also the body of GetGamesApi, so changing its fields changes both requests.
     */
    @POST("/newgameapi/")
    void NewGameApi(@Body NewGameInfo newGameInfo, Callback<NextActivities> result);

    @POST("/newwordapi/")
    void NewWordApi(@Body NewWordInfo newWordInfo, Callback<SimpleResult> result);

    @POST("/getgamesapi/")
    void GetGamesApi(@Body NewGameInfo newGameInfo, Callback<MovesInfo> result);

    /**
     * Sends the same body type and gets the same result type as GetNextActivities; only the path
     * differs.
     */
    @POST("/notifyuser/")
    void NotifyUser(@Body NextActivitiesInfo nextActivitiesInfo, Callback<NextActivities> result);

    @POST("/nextactivities/")
    void GetNextActivities(@Body NextActivitiesInfo nextActivitiesInfo, Callback<NextActivities> nextActivities);

    @POST("/completegame/")
    void CompleteGame(@Body CompleteInfo completeInfo, Callback<SimpleResult> result);

    @POST("/likedislike/")
    void LikeDislike(@Body LikeInfo likeInfo, Callback<SimpleResult> result);

    @POST("/editcolors/")
    void EditColors(@Body ColorsEditInfo colorsEditInfo, Callback<BuyColorResult> result);

    @POST("/buycolor/")
    void BuyColor(@Body BuyColorsInfo buyColorsInfo, Callback<BuyColorResult> result);

    /**
     * The only GET here. It sends no body and hits the endpoint root itself.
     */
    @GET("/")
    void getWord1(Callback<WordClass> result);

    /**
     * StatisticInfo is also the body of GetGallery.
     */
    @POST("/getstatistic/")
    void GetStatistic(@Body StatisticInfo statisticInfo, Callback<StatisticResult> result);

    /**
     * Shares its request and response types with GetNewWordsVideo, so both must keep the same
     * shape.
     */
    @POST("/getnewwords/")
    void GetNewWords(@Body UpdateWordInfo updateWordInfo, Callback<UpdateWordResult> result);

    @POST("/updateaccountinfo/")
    void UpdateAccount(@Body UpdateAccountInfo updateAccountInfo, Callback<SimpleResult> result);

    @POST("/savevkid/")
    void SaveVkId(@Body VkSaveInfo vkSaveInfo, Callback<SimpleResult> result);

    @POST("/deletegame/")
    void DeleteGame(@Body DeleteGameInfo deleteGameInfo, Callback<SimpleResult> result);

    @POST("/getrolls/")
    void GetRolls(@Body RollsEconomInfo rollsEconomInfo, Callback<RollResult> result);

    @POST("/updatewordinfo/")
    void UpdateWordInfo(@Body WordInfo wordInfo, Callback<SimpleResult> result);

    @POST("/getvkfriends/")
    void GetVkFriends(@Body GetVKFriendsInfo getVKFriendsInfo, Callback<UsersInfoVKFriends> result);

    @POST("/startgamebyid/")
    void StartGameById(@Body VkNewGameInfo vkNewGameInfo, Callback<NextActivities> result);

    /**
     * RatingInfo is also sent by GetAchivments and GroupPublish.
     */
    @POST("/getratings/")
    void GetRatings(@Body RatingInfo ratingInfo, Callback<RatingResult> result);

    /**
     * PictureByIdInfo is the body of four calls: publish, delete, get-by-id and alert.
     */
    @POST("/publicatepicture/")
    void PublicatePicture(@Body PictureByIdInfo pictureByIdInfo, Callback<PublicateResult> result);

    @POST("/getgallery/")
    void GetGallery(@Body StatisticInfo statisticInfo, Callback<GalleryResult> result);

    @POST("/deletepicture/")
    void DeletePicture(@Body PictureByIdInfo pictureByIdInfo, Callback<SimpleResult> result);

    @POST("/getpicturebyid/")
    void GetPictureById(@Body PictureByIdInfo pictureByIdInfo, Callback<PictureResult> result);

    @POST("/getnewwordsvideo/")
    void GetNewWordsVideo(@Body UpdateWordInfo updateWordInfo, Callback<UpdateWordResult> result);

    @POST("/alertpicture/")
    void AlertPicture(@Body PictureByIdInfo pictureByIdInfo, Callback<SimpleResult> result);

    @POST("/buybrush/")
    void BuyBrush(@Body BuyBrushInfo buyBrushInfo, Callback<BuyBrushResult> result);

    @POST("/likedislikepicture/")
    void LikeDislikePicture(@Body LikeGalleryInfo likeGalleryInfo, Callback<SimpleResult> result);

    @POST("/buylogincolor/")
    void BuyLoginColor(@Body BuyLoginColorInfo buyLoginColorInfo, Callback<BuyLoginColorResult> result);

    /**
     * Returns BuyCoinsResult, the same type that SkipOfflineGame returns.
     */
    @POST("/addcoins/")
    void AddCoins(@Body BuyCoinsInfo buyBrushInfo, Callback<BuyCoinsResult> result);

    @POST("/answeronquestion/")
    void AnswerQuestion(@Body SaveGameInfo saveGameInfo, Callback<SimpleResult> result);

    @POST("/getachivments/")
    void GetAchivments(@Body RatingInfo ratingInfo, Callback<AchivResult> result);

    @POST("/takeachivreward/")
    void TakeAchivReward(@Body TakeAchivInfo takeAchivInfo, Callback<TakeAchivResult> result);

    @POST("/messageus/")
    void MessageUs(@Body MessageUsInfo messageUsInfo, Callback<SimpleResult> result);

    @POST("/getofflinegame/")
    void GetNextActivitiesOffline(@Body NextActivitiesOfflineInfo nextActivitiesOfflineInfo, Callback<NextActivitiesOffline> nextActivities);

    /**
     * UseBombInfo is also the body of UseBombs.
     */
    @POST("/useofflineskip/")
    void SkipOfflineGame(@Body UseBombInfo useBombInfo, Callback<BuyCoinsResult> result);

    @POST("/searchusers/")
    void SearchUsers(@Body SearchUserInfo searchUserInfo, Callback<SearchPeoples> result);

    @POST("/alertuser/")
    void AlertUser(@Body AlertInfo alertInfo, Callback<SimpleResult> result);

    @POST("/grouppublish/")
    void GroupPublish(@Body RatingInfo ratingInfo, Callback<SimpleResult> result);

    @POST("/disconnectvk/")
    void DisconnectVK(@Body DisconnectVkInfo disconnectVkInfo, Callback<SimpleResult> result);

    @POST("/usebombs/")
    void UseBombs(@Body UseBombInfo useBombInfo, Callback<SimpleResult> result);
}
