/*
 * Checks the shop screen: coin packs through the billing client, buying a drawing colour from the
 * colour wheel, coins for a video, for joining VK groups and for a wall post, inviting friends,
 * and how panels close. openShop registers a fresh account with 100 coins, opens the shop from the
 * menu's coin counter and lets two seconds pass. waitForCoins holds until both the server balance
 * and the shop's counter show the expected sum, so a credit is only accepted once it is both
 * stored and displayed. Each test uses its own login, and the tests that change an account's coins
 * first restart the app so the new balance is read.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vkapi.VkApi;

/** The shop: coin packs, drawing colours, coins by video and by VK, inviting friends, achievements, panels. */
public class ShopTest extends AppTest {

    /**
     * The referral prefix ends with an encoded equals sign, and the tests append the campaign
     * source to it.
     */
    private static final String REFERRAL = "https://play.google.com/store/apps/details?id=com.garbevan.artduel&referrer=utm_source%3D";

    private ActivityBuy openShop(String login) {
        ActivityMenu menu = register(login, "secret1");
        click(menu, R.id.textViewCoinsValue);
        ActivityBuy shop = next(ActivityBuy.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the share buttons ignore taps within 2 s of the start
        return shop;
    }

    private void waitForCoins(ActivityBuy shop, String login, int coins) {
        // A mismatch between the server and the screen keeps the wait going, so a credit that is
        // never displayed ends in a timeout.
        waitUntil(coins + " coins", () -> server.user(login).coins == coins
                && text(shop, R.id.textview_coins_buy_text).equals(String.valueOf(coins)));
    }

    @Test
    public void coinPackIsCreditedOnlyWhenPaid() {
        ActivityBuy shop = openShop("SHOP1");
        // With no test purchase set, the billing flow ends as canceled and the balance stays at
        // 100.
        clickText(shop, "100 монет");
        expectToast("Пользователь отменил процесс покупки");
        assertEquals(100, server.user("SHOP1").coins);

        // The test purchase makes the next flow succeed; the 400-coin pack takes the balance from
        // 100 to 500.
        BillingClient.setTestPurchase("give_coinsdraw_2");
        clickText(shop, "400 монет");
        waitForCoins(shop, "SHOP1", 500);
        // consumed: Play holds no purchase to restore at the next start
        List<Purchase> owned = new ArrayList<>();
        // Once consumed, the purchase is no longer owned, so the query returns an empty list.
        BillingClient.newBuilder(shop).build().queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (r, list) -> owned.addAll(list));
        assertEquals(0, owned.size());
    }

    // turns the colour wheel by touch, as a person would: down on the ring, then along it
    private void turnWheel(ColorPicker picker) {
        // Every event shares one down time, and later events are 10 and 20 ms after it.
        long t = android.os.SystemClock.uptimeMillis();
        float c = picker.getWidth() / 2f;
        // The search starts at the view's bottom edge, with the radius equal to half the width.
        float r = c;
        // The touch point moves up by 2 px until the picker accepts the down: for a 200 px view it
        // tries y = 200, 198 and so on, and gives up once r reaches 0.
        while (r > 0 && !picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c, c + r, 0))) {
            r -= 2;
        }
        // Moving to the right at the same radius turns the wheel by a quarter and picks a colour.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, c + r, c, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, c + r, c, 0));
        // The main looper is idled so that the picker's updates are applied before the caller
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buysDrawingColour() {
        ActivityBuy shop = openShop("SHOP2");
        click(shop, R.id.imageButton_skins);
        turnWheel(shop.findViewById(R.id.color_picker));
        clickText(shop, "Купить");
        // A colour costs 49 coins, so 100 becomes 51.
        waitForCoins(shop, "SHOP2", 51);
        expectToast("Вы успешно купили цвет");
        int colour = ((ColorDrawable) shop.findViewById(R.id.colorPickerImage).getBackground()).getColor();
        // The server keeps the bought colour as the decimal string of its ARGB int, taken from the
        // preview's background.
        assertEquals(String.valueOf(colour), server.user("SHOP2").colors);
        // The client's static list holds exactly this one colour.
        assertEquals(Arrays.asList(colour), AppUtils.colorIds);
        // A successful purchase closes the picker panel.
        assertEquals(View.GONE, shop.findViewById(R.id.linearLayout_ColorPicker).getVisibility());
    }

    @Test
    public void colourNeedsAChoiceAndCoinsWhichAVideoGives() {
        register("SHOP10", "secret1");
        server.user("SHOP10").coins = 45;
        // The balance set on the server is loaded by the restart.
        click(restart(), R.id.textViewCoinsValue);
        ActivityBuy shop = next(ActivityBuy.class);
        click(shop, R.id.imageButton_skins);
        clickText(shop, "Купить");
        // Buying without turning the wheel is refused with a message.
        expectMessage("Вы не выбрали цвет, покрутите ползунок по окружности");
        turnWheel(shop.findViewById(R.id.color_picker));
        clickText(shop, "Купить");
        // With 45 coins, below the 49 a colour costs, the shop offers a video instead.
        assertEquals("У вас недостаточно монет для покупки",
                ((TextView) dialog(R.id.tv_for_advice789).findViewById(R.id.tv_for_advice789)).getText().toString());
        clickInDialog(R.id.BuyCoinsYes10);
        pauseAndResume(shop);
        // The video adds 5 coins, 45 + 5 = 50, which is enough for the colour.
        waitForCoins(shop, "SHOP10", 50);
        clickText(shop, "Купить");
        // The same colour is bought, 50 − 49 = 1.
        waitForCoins(shop, "SHOP10", 1);
    }

    @Test
    public void videoGivesFiveCoins() {
        ActivityBuy shop = openShop("SHOP3");
        clickText(shop, "Видео: +5 монет");
        pauseAndResume(shop);
        waitForCoins(shop, "SHOP3", 105);
        // The toast is checked after the credit, since it comes with the reward.
        expectToast("За просмотр видео вы заработали 5 монет");
    }

    @Test
    public void joiningBothVkGroupsGivesFifteenCoinsEachOnce() {
        ActivityBuy shop = openShop("SHOP4");
        click(shop, R.id.btnThirdChance);
        // Each group pays 15 coins: 100 becomes 115, then 130.
        waitForCoins(shop, "SHOP4", 115);
        expectToast("Вы успешно вступили в группу Maple Games");
        // The membership is recorded in the static group set of the VK API.
        assertTrue(VkApi.groups.contains(74568003));
        assertFalse(shop.findViewById(R.id.btnThirdChance).isEnabled());
        click(shop, R.id.btnFourthChance);
        waitForCoins(shop, "SHOP4", 130);
        expectToast("Вы успешно вступили в группу Дуэль Художников - галерея рисунков");
        assertFalse(shop.findViewById(R.id.btnFourthChance).isEnabled());
        // the shop opened again keeps both offers closed
        clickText(shop, "Назад");
        // The reopened shop is a new activity, so the disabled state comes from stored data, not
        // from the old screen.
        click(next(ActivityMenu.class), R.id.textViewCoinsValue);
        shop = next(ActivityBuy.class);
        assertFalse(shop.findViewById(R.id.btnThirdChance).isEnabled());
        assertFalse(shop.findViewById(R.id.btnFourthChance).isEnabled());
    }

    @Test
    public void alreadyAMemberGetsNoCoins() {
        // The group is added before the shop opens, so the account already counts as a member.
        VkApi.groups.add(181572122);
        ActivityBuy shop = openShop("SHOP5");
        click(shop, R.id.btnFourthChance);
        waitForLoader();
        expectToast("Вы уже участник группы");
        // No coins are given, and the button stays enabled.
        assertEquals(100, server.user("SHOP5").coins);
        assertTrue(shop.findViewById(R.id.btnFourthChance).isEnabled());
    }

    @Test
    public void wallPostGivesFifteenCoins() throws Exception {
        ActivityBuy shop = openShop("SHOP6");
        // the first tap signs in to VK (the stand-in's sign-in takes no time, so the tap guard drops the retry)
        click(shop, R.id.btnSecondChance);
        // After one second the tap guard lets the second tap through, and that tap posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(shop, R.id.btnSecondChance);
        waitForCoins(shop, "SHOP6", 115);
        expectToast("Пост размещен на стене");
        // Exactly one photo is uploaded for the post.
        assertEquals(1, server.uploads().size());
        JSONObject post = VkApi.wall.get(0);
        assertTrue(post.getString("message").endsWith("Мое имя в игре: SHOP6. Ссылка на Google Play: " + REFERRAL + "sharewall"));
        // The attachments join the referral link and the photo, named from the account id and
        // "_1".
        assertEquals(REFERRAL + "sharewall,photo" + VkApi.accountId + "_1", post.getString("attachments"));
        // After a post the button stays disabled.
        assertFalse(shop.findViewById(R.id.btnSecondChance).isEnabled());
    }

    @Test
    public void invitesFriendsWithReferralLink() {
        ActivityBuy shop = openShop("SHOP7");
        // The invite button is found on the coins panel.
        click(shop, R.id.imageButton_coins);
        clickText(shop, "Пригласить");
        Intent chooser = peekStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, which carries the text with the player's name and the
        // referral link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "Мое имя в игре: SHOP7. Ссылка на Google Play: " + REFERRAL + "sharegame"));
    }

    @Test
    public void opensAchievements() {
        ActivityBuy shop = openShop("SHOP8");
        click(shop, R.id.imageButton_achivments);
        // Achievements open as their own screen.
        next(ActivityAchivments.class);
    }

    @Test
    public void panelsCloseBeforeTheShopLeaves() {
        ActivityBuy shop = openShop("SHOP9");
        click(shop, R.id.imageButton_coins);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.linearlayout_other).getVisibility());
        // Back closes the coins panel first and keeps the shop open.
        shop.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, shop.findViewById(R.id.linearlayout_other).getVisibility());
        click(shop, R.id.imageButton_skins);
        // Back closes the colour panel in the same way.
        shop.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, shop.findViewById(R.id.linearLayout_ColorPicker).getVisibility());
        click(shop, R.id.imageButton_coins);
        clickText(shop, "Закрыть");
        assertEquals(View.GONE, shop.findViewById(R.id.linearlayout_other).getVisibility());
        // Closing with the button also keeps the shop open.
        assertFalse(shop.isFinishing());
        shop.getOnBackPressedDispatcher().onBackPressed();
        // Only with no panel open does Back finish the shop and return to the menu.
        assertTrue(shop.isFinishing());
        next(ActivityMenu.class);
    }
}
