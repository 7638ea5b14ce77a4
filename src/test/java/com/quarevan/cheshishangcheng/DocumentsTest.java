/*
 * Robolectric tests for uploading purchase documents on an order. They fill the insurance fields,
 * attach five pictures, submit, and check what the server stored and how the order pages look
 * afterwards. No real camera, gallery or crop app runs. Each answer helper takes the next started
 * intent, checks its action, writes a JPEG where that intent asks and delivers RESULT_OK through
 * receiveResult. Permission prompts are answered with answerPermission in between. Native graphics
 * mode makes bitmaps really encode and decode, which the size and colour checks depend on.
 */
package com.quarevan.cheshishangcheng;

import static com.quarevan.cheshishangcheng.OrderTest.finishedTab;
import static com.quarevan.cheshishangcheng.OrderTest.login;
import static com.quarevan.cheshishangcheng.OrderTest.placeOrder;
import static com.quarevan.cheshishangcheng.OrderTest.submitSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.quarevan.cheshishangcheng.activity.BuyAptitudeActivity;
import com.quarevan.cheshishangcheng.activity.MyOrderActivity;
import com.quarevan.cheshishangcheng.activity.ShowOrderActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer;

// 上传购车资质：测试按相机、相册、裁剪应用和系统权限对话框的做法应答
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest extends AppTest {

    /**
     * The five picture slots in the order the form asks for them; index i pairs with COLORS[i] and
     * with the server field zizhi_images(i+1).
     */
    static final int[] SLOTS = {R.id.img_strong_policy, R.id.img_insurance_policy, R.id.img_buy_invoice, R.id.img_id_card, R.id.img_id_card_back};
    /**
     * A distinct solid colour per slot, so each picture the server receives can be matched to its
     * slot.
     */
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};

    @Before
    public void mountStorage() {
        // Runs before each test; the album helper writes its pictures onto external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Writes a 640×480 solid-colour JPEG at quality 90 and closes the stream itself, so callers
     * pass in a fresh stream and do not close it.
     */
    static void photo(int color, OutputStream out) throws Exception {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    // 点一张图，在对话框里选“拍照”或“从相册选择”
    static void choose(BuyAptitudeActivity buy, int slot, int button) {
        tap(buy.findViewById(slot));
        // The option buttons are looked up in the dialog that the tap just opened, taken as the
        // latest dialog.
        tap(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /**
     * Takes the next intent the activity started and asserts its action, so a helper fails at once
     * if the screen launched something else.
     */
    static Intent next(BuyAptitudeActivity buy, String action) {
        Intent intent = shadowOf(buy).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    // 相机应用：照片写进 EXTRA_OUTPUT
    static void answerCamera(BuyAptitudeActivity buy, int color) throws Exception {
        Intent camera = next(buy, MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes to the URI the app placed in EXTRA_OUTPUT, and the result carries no
        // data, as with a camera that writes to the requested location.
        photo(color, buy.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(buy).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    // 相册应用：选中外部存储上的一张图片
    static void answerAlbum(BuyAptitudeActivity buy, int color) throws Exception {
        Intent pick = next(buy, Intent.ACTION_GET_CONTENT);
        // The file name includes the colour, so each album pick uses its own file.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/album" + color + ".jpg");
        file.getParentFile().mkdirs();
        photo(color, new FileOutputStream(file));
        // The picked file comes back as the data URI of the result.
        shadowOf(buy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    // 裁剪应用：读入 data，缩放到 outputX×outputY，写进 EXTRA_OUTPUT
    static void answerCrop(BuyAptitudeActivity buy) throws Exception {
        // The crop request must name the source picture in its data and the target in
        // EXTRA_OUTPUT.
        Intent crop = next(buy, "com.android.camera.action.CROP");
        InputStream in = buy.getContentResolver().openInputStream(crop.getData());
        Bitmap source = BitmapFactory.decodeStream(in);
        in.close();
        OutputStream out = buy.getContentResolver().openOutputStream((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // outputX and outputY fall back to 0 when absent, which createScaledBitmap rejects, so a
        // crop intent without a size fails here; otherwise the scaled picture is what the slot and
        // server receive.
        Bitmap.createScaledBitmap(source, crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(buy).receiveResult(crop, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * A slot counts as filled only when it shows a bitmap 240 pixels wide, the crop width; any
     * other drawable fails the check.
     */
    static boolean hasPhoto(BuyAptitudeActivity buy, int slot) {
        Drawable d = ((ImageView) buy.findViewById(slot)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 240;
    }

    /**
     * Waiting for the order number label shows that the form has loaded before it is returned.
     */
    static BuyAptitudeActivity openUpload(MyOrderActivity my) throws Exception {
        tap(waitForText(my, "上传资质"));
        BuyAptitudeActivity buy = open(BuyAptitudeActivity.class, started(my, BuyAptitudeActivity.class));
        waitForText(buy, "订单编号:");
        return buy;
    }

    @Test
    public void uploadDocumentsFromFinishedTab() throws Exception {
        // The returned map holds the order's fields; it is read again after submitting for the
        // values the upload set.
        Map<String, String> o = placeOrder(login(), true);
        BuyAptitudeActivity buy = openUpload(finishedTab());
        assertEquals("订单编号: " + o.get("out_trade_no"), text(buy, R.id.txt_order_code));

        // Each submit must stop at the first missing or invalid field in this order. The ten-digit
        // 1391234567 is rejected as badly formatted, while the eleven-digit number passes.
        submitSays(buy, "保险人姓名不能为空");
        type(buy, R.id.edit_name, "赵六");
        submitSays(buy, "保险人电话不能为空");
        type(buy, R.id.edit_tel, "1391234567");
        submitSays(buy, "保险人电话格式不对");
        type(buy, R.id.edit_tel, "13912340000");
        submitSays(buy, "保险人身份证号不能为空");
        type(buy, R.id.edit_id, "220102199001011234");
        submitSays(buy, "交强保单号不能为空");
        type(buy, R.id.edit_strong_policy, "JQ2024001");
        submitSays(buy, "商险保单号不能为空");
        type(buy, R.id.edit_insurance_policy, "SY2024002");
        String[] missing = {"请上传交强险保单图片", "请上传商险保单图片", "请上传购车发票图片", "请上传身份证正面图片", "请上传身份证背面图片"};
        for (int i = 0; i < 5; i++) {
            submitSays(buy, missing[i]);
            // Slots 2 and 3 use the album and the others the camera, so both paths are exercised.
            boolean camera = i != 2 && i != 3;
            choose(buy, SLOTS[i], camera ? R.id.btn_photograph : R.id.btn_album);
            // 第一次拍照、第一次用相册时先问权限
            if (i == 0 || i == 2) {
                answerPermission(buy, true);
            }
            if (camera) {
                answerCamera(buy, COLORS[i]);
            } else {
                answerAlbum(buy, COLORS[i]);
            }
            // Both sources go through the crop step before the slot shows the picture.
            answerCrop(buy);
            assertTrue(hasPhoto(buy, SLOTS[i]));
        }
        // 上传出错：进度框关掉并提示，可再提交
        StubServer.answers.put("app_mall_dingdan/app_dingdan_zizhi", "500");
        try {
            // With the upload endpoint answering HTTP 500, the error toast must appear and the
            // progress dialog must be closed again.
            tapGuarded(buy, R.id.btn_submit);
            waitForToast("提交失败,请重试");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            StubServer.answers.remove("app_mall_dingdan/app_dingdan_zizhi");
        }
        // The same form is submitted again without retyping anything.
        tapGuarded(buy, R.id.btn_submit);
        waitForToast("上传成功");
        // Each typed field must have reached the order record under its own key.
        assertEquals("赵六|13912340000|220102199001011234|JQ2024001|SY2024002", o.get("renbao_name") + "|" + o.get("renbao_tel") + "|"
                + o.get("renbao_idcard") + "|" + o.get("renbao_num") + "|" + o.get("shangbao_num"));
        // 服务器收到的是裁成 240×320 的照片，各在自己的位置
        for (int i = 0; i < 5; i++) {
            // The bytes the server stored under each image name are decoded with ImageIO to check
            // size and colour.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(StubServer.files.get(o.get("zizhi_images" + (i + 1)))));
            assertEquals(240 + "x" + 320, image.getWidth() + "x" + image.getHeight());
            // JPEG shifts colours slightly, so only the top three bits of each channel are
            // compared; red 0xFF0000 becomes 0xE00000 on both sides. Pixel (120,160) is the centre
            // of 240×320.
            assertEquals(COLORS[i] & 0xE0E0E0, image.getRGB(120, 160) & 0xE0E0E0);
        }
        // Success sets backInfo=success on the result, and the page finishes itself after a delay
        // that two seconds of idle time cover.
        assertEquals("success", shadowOf(buy).getResultIntent().getStringExtra("backInfo"));
        idleFor(Duration.ofSeconds(2));
        assertTrue(buy.isFinishing());

        // 已完成订单里不再有上传与退单；订单页显示资质
        MyOrderActivity my = finishedTab();
        tap(waitForText(my, "保险人:赵六"));
        // After the row is tapped, neither the upload nor the refund action is shown for the
        // finished order.
        assertNull(shown(my, "上传资质"));
        assertNull(shown(my, "申请退单"));
        tap(shown(my, "查看订单"));
        ShowOrderActivity show = open(ShowOrderActivity.class, started(my, ShowOrderActivity.class));
        waitForText(show, "购车资质图:");
        assertEquals("交强保单号: JQ2024001", text(show, R.id.txt_strong_policy));
        assertEquals("保险人姓名: 赵六", text(show, R.id.txt_name));
        // All five pictures are shown on the order details.
        for (int slot : SLOTS) {
            assertTrue(show.findViewById(slot).isShown());
        }
    }

    @Test
    public void cameraPermissionAnswerGoesToTappedPicture() throws Exception {
        placeOrder(login(), true);
        BuyAptitudeActivity buy = openUpload(finishedTab());
        choose(buy, SLOTS[0], R.id.btn_photograph);
        answerPermission(buy, false);
        assertEquals("请允许打开相机！！", lastToast());
        // After the camera permission is denied, the toast appears and no camera intent is
        // started.
        assertNull(shadowOf(buy).getNextStartedActivity());

        // 先点第二张选相册又退回，再点第四张拍照：允许后照片进第四张
        choose(buy, SLOTS[1], R.id.btn_album);
        answerPermission(buy, true);
        // The album pick is cancelled, so slot 1 receives nothing.
        shadowOf(buy).receiveResult(next(buy, Intent.ACTION_GET_CONTENT), Activity.RESULT_CANCELED, null);
        choose(buy, SLOTS[3], R.id.btn_photograph);
        answerPermission(buy, true);
        answerCamera(buy, COLORS[3]);
        answerCrop(buy);
        assertTrue(hasPhoto(buy, SLOTS[3]));
        // The granted camera permission must serve the picture tapped last, not the earlier album
        // slot.
        assertFalse(hasPhoto(buy, SLOTS[1]));
    }
}
