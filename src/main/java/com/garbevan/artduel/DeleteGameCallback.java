/*
 * Retrofit callback for a game delete request sent from ActivityResult. It always closes the
 * loading dialog first. On success it returns to the menu; otherwise it shows either a connection
 * message or the server's own message.
 */
package com.garbevan.artduel;

import com.garbevan.artduel.dbClasses.SimpleResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// ответ на удаление игры с экрана результата: игры больше нет, возвращаемся в меню
public class DeleteGameCallback implements Callback<SimpleResult> {

    private final ActivityResult activity;

    public DeleteGameCallback(ActivityResult activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
        AppUtils.dismissLoadingDialog(activity);
        // A non-2xx reply is treated like a failed call; only a parsed body can report status.
        if (!response.isSuccessful()) {
            AppUtils.showMessageDialog(activity, "Ошибка соединения, попробуйте позднее");
            return;
        }
        SimpleResult result = response.body();
        if (result.status) {
            activity.LoadMenuActivityFromResult(null);
            return;
        }
        AppUtils.showMessageDialog(activity, result.message);
    }

    @Override
    public void onFailure(Call<SimpleResult> call, Throwable t) {
        AppUtils.dismissLoadingDialog(activity);
        AppUtils.showMessageDialog(activity, "Ошибка соединения, попробуйте позднее");
    }
}
