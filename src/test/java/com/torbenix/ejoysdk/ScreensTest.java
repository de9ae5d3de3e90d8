/*
 * Drives the SDK's on-screen features through LuaCall as Lua would, then inspects the resulting
 * Android views, dialogs, toasts, broadcasts and timers under Robolectric. Async calls answer on
 * the host queue under ASYNC_CALL with their callback id, so a null from GameHost.await with a
 * zero wait means no answer was queued. The static find helper walks view trees depth first to
 * locate widgets by class and text. Setup dismisses any loading dialog so each test starts without
 * one.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbenix.ejoysdk.badge.BadgeManager;
import com.torbenix.ejoysdk.loading.LoadingDialogFragment;
import com.torbenix.host.GameHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void start() throws Exception {
        GameHost.startGame();
        // Dismissing before each test keeps a loading dialog shown by an earlier test from
        // counting as already showing.
        LuaCall.invoke("LOADING_DISMISS", "{}", null);
        GameHost.idle();
    }

    /** The first view under root of the given class whose text is text (any text when null). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Text is compared through a TextView cast only when text is non-null, so a text filter
        // needs a TextView type; with null, the first view of the class matches.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // Children are searched in index order and the first hit in a subtree ends the search, so
        // the result is the first match in depth-first order.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void toastShowsTheTextAndNothingWhenEmpty() {
        LuaCall.invoke("TOAST_OPEN", "{\"text\":\"Saved\"}", null);
        // An empty text shows no toast, so only one toast is counted.
        LuaCall.invoke("TOAST_OPEN", "{\"text\":\"\"}", null);
        GameHost.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingShowsOnceAndDismissAnswersNothing() throws Exception {
        LuaCall.invoke("LOADING_SHOW", "{}", null);
        GameHost.idle();
        LoadingDialogFragment first = LoadingDialogFragment.getShowingInstance();
        assertTrue(first.getDialog().isShowing());
        // A second show while one is up keeps the first fragment, and its callback id 5 never gets
        // an answer, not even when the loading is dismissed.
        LuaCall.async_call("LOADING_SHOW", 5, "{\"title\":\"Second\"}", null);
        GameHost.idle();
        assertSame(first, LoadingDialogFragment.getShowingInstance());
        LuaCall.invoke("LOADING_DISMISS", "{}", null);
        GameHost.idle();
        assertNull(LoadingDialogFragment.getShowingInstance());
        assertFalse(first.getDialog() != null && first.getDialog().isShowing());
        assertNull(GameHost.await("ASYNC_CALL", 5, 0));

        LuaCall.invoke("LOADING_SHOW", "{}", null);
        GameHost.idle();
        LoadingDialogFragment next = LoadingDialogFragment.getShowingInstance();
        first.onDismiss(null); // the first loading's dismissal, arriving late
        // A stale dismissal from an older fragment must not clear the one now showing.
        assertSame(next, LoadingDialogFragment.getShowingInstance());
    }

    @Test
    public void loadingCancelButtonAnswersMinusOne() throws Exception {
        LuaCall.async_call("LOADING_SHOW", 6, "{\"title\":\"Downloading\",\"cancel_button_title\":\"Stop\"}", null);
        GameHost.idle();
        View root = LoadingDialogFragment.getShowingInstance().getDialog().getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, "Downloading"));
        // Pressing the cancel button answers the async call with value -1 and also takes the
        // loading down.
        find(root, TextView.class, "Stop").performClick();
        assertEquals(-1, new JSONObject(GameHost.await("ASYNC_CALL", 6, 0).msg).getInt("value"));
        assertNull(LoadingDialogFragment.getShowingInstance());
    }

    @Test
    public void modalAnswersThePressedButtonAndLuaCanCloseIt() throws Exception {
        LuaCall.async_call("MODAL_OPEN", 7, "{\"title\":\"Quit?\",\"content\":\"Progress is saved\",\"buttons\":[\"Yes\",\"No\"]}", null);
        GameHost.idle();
        AlertDialog modal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit?", shadowOf(modal).getTitle().toString());
        assertEquals("Progress is saved", shadowOf(modal).getMessage().toString());
        // With two buttons, the second one, No, sits in the negative slot; pressing it answers its
        // index, 1.
        assertEquals("No", modal.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        modal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("{\"value\":1}", GameHost.await("ASYNC_CALL", 7, 0).msg);
        assertFalse(modal.isShowing());

        // buttons may also be a single string, which becomes the positive button.
        LuaCall.async_call("MODAL_OPEN", 8, "{\"title\":\"Wait\",\"buttons\":\"OK\"}", null);
        GameHost.idle();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("OK", second.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Closing from Lua dismisses the dialog without answering its pending call.
        LuaCall.sync_call("MODAL_CLOSE", "{}", null);
        GameHost.idle();
        assertFalse(second.isShowing());
        assertNull(GameHost.await("ASYNC_CALL", 8, 0));
    }

    @Test
    public void timerAnswersOnceAfterItsIntervalOrAtOnceWithoutOne() throws Exception {
        // The interval is in seconds: 0.5 makes the answer due at 500 ms of main looper time, not
        // at 499.
        LuaCall.async_call("TIMER_ONCE", 9, "{\"interval\":0.5}", null);
        // Without an interval the timer answers at once, with no looper time passing.
        LuaCall.async_call("TIMER_ONCE", 10, "{}", null);
        GameHost.idle();
        assertNotNull(GameHost.await("ASYNC_CALL", 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(GameHost.await("ASYNC_CALL", 9, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNotNull(GameHost.await("ASYNC_CALL", 9, 0));
        // Five more seconds bring no second answer, so each timer fires only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(GameHost.drain().isEmpty());
    }

    @Test
    public void asrCaptionShowsUpdatesAndGoes() {
        View decor = EjoySDK.getInstance().getCtx().getWindow().getDecorView();
        LuaCall.invoke("ASR_TEXT_UPDATE", "{\"text\":\"hello\"}", null);
        GameHost.idle();
        TextView caption = find(decor, TextView.class, "hello");
        assertNotNull(caption);
        LuaCall.invoke("ASR_TEXT_UPDATE", "{\"text\":\"hello world\"}", null);
        // An update with no text leaves the caption as it was, and the same TextView is reused
        // rather than replaced.
        LuaCall.invoke("ASR_TEXT_UPDATE", "{}", null);
        GameHost.idle();
        assertSame(caption, find(decor, TextView.class, "hello world"));
        LuaCall.invoke("ASR_TEXT_DISMISS", "{}", null);
        GameHost.idle();
        // Dismissal detaches the caption view from its parent.
        assertNull(caption.getParent());
    }

    @Test
    public void qrCodeShownDecodesBackToItsText() throws Exception {
        LuaCall.invoke("SHOW_QRCODE", "{\"text\":\"https://example.com/room?id=42\",\"size\":300}", null);
        GameHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Bitmap bitmap = ((BitmapDrawable) find(dialog.getWindow().getDecorView(), ImageView.class, null).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are read row by row with the bitmap width as the stride, the layout
        // RGBLuminanceSource expects so ZXing can decode them.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("https://example.com/room?id=42", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void broadcastCarriesTheActionAndExtrasAndNeedsAnAction() {
        // This broadcast has no action; the loop at the end checks that no intent without an
        // action was ever sent.
        LuaCall.invoke("SEND_BROADCAST", "{\"extras\":{\"a\":1}}", null);
        LuaCall.invoke("SEND_BROADCAST", "{\"action\":\"game.LEVEL_UP\",\"extras\":{\"level\":7,\"name\":\"ann\",\"vip\":true,\"ratio\":0.5}}", null);
        GameHost.idle();
        // The last sent intent is the LEVEL_UP one, and its JSON extras arrive typed as int,
        // String, boolean and double.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("game.LEVEL_UP", last.getAction());
        assertEquals(7, last.getIntExtra("level", 0));
        assertEquals("ann", last.getStringExtra("name"));
        assertTrue(last.getBooleanExtra("vip", false));
        assertEquals(0.5, last.getDoubleExtra("ratio", 0), 0);
        for (Intent intent : sent) {
            assertNotNull(intent.getAction());
        }
    }

    @Test
    public void badgeManagerKeepsTheTreeLuaSends() throws Exception {
        LuaCall.invoke("UPDATE_BADGE_CONFIG", "{\"id\":\"root\",\"children\":[{\"id\":\"mail\",\"count\":2}]}", null);
        // The private tree field is read by reflection to see the JSON that UPDATE_BADGE_CONFIG
        // stored.
        Field tree = BadgeManager.class.getDeclaredField("tree");
        tree.setAccessible(true);
        JSONObject kept = (JSONObject) tree.get(BadgeManager.instance());
        assertEquals(2, kept.getJSONArray("children").getJSONObject(0).getInt("count"));
    }
}
