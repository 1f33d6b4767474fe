/*
 * Uses library classes directly on a bare Activity: the arc gauge's attributes and value clamping,
 * two text view fonts, the adjustment panel, the dialog helpers, AES_Box decryption and bitmap
 * loading from a resource. Values kept in private fields are read through reflection. Dialog
 * listeners are run by idling the main looper after a click.
 */
package com.dradeto.obdtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import com.dradeto.obdtool.common.AES_Box;
import com.dradeto.obdtool.common.AlertDialogCreator;
import com.dradeto.obdtool.customer_ui.D1Adj_Module;
import com.dradeto.ui_material.ArcGauge_Img;
import com.dradeto.ui_material.Fontello_TextView;
import com.dradeto.ui_material.Roboto_TextView;
import com.dradeto.ui_material.common.CommMath;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library parts that no screen uses, used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Activity activity;

    @Before
    public void screen() {
        // A plain Activity is built fresh for each test to give the views a themed context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void arcGaugeReadsItsAttributesAndClampsTheSweep() {
        ArcGauge_Img gauge = new ArcGauge_Img(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.StrokeWidthRate, "0.1")
                .addAttribute(R.attr.BackgroundColor, "@color/Material_Blue_Gray_600")
                .addAttribute(R.attr.ArcLineColor, "@color/Material_Deep_Orange_500").build());
        assertEquals(0.1f, (float) ReflectionHelpers.getField(gauge, "StrokeWidthRate"), 1e-6);
        assertEquals(activity.getColor(R.color.Material_Blue_Gray_600), (int) ReflectionHelpers.getField(gauge, "backgroung_color"));
        assertEquals(activity.getColor(R.color.Material_Deep_Orange_500), (int) ReflectionHelpers.getField(gauge, "line_color"));
        // The larger bound comes first: with max 200 and min 100, the value 150 is half the range,
        // so the arc is 0.5 × 360 = 180 degrees.
        gauge.setMaxMin(200, 100);
        gauge.setCurValue(150);
        assertEquals(180f, (float) ReflectionHelpers.getField(gauge, "CurArc"), 1e-4);
        // 255 is above max and 95 is below min, so the arc is clamped to 360 and 0 degrees instead
        // of passing a full turn or going below zero.
        gauge.setCurValue(255);
        assertEquals(360f, (float) ReflectionHelpers.getField(gauge, "CurArc"), 1e-4);
        gauge.setCurValue(95);
        assertEquals(0f, (float) ReflectionHelpers.getField(gauge, "CurArc"), 1e-4);
        gauge.layout(0, 0, 100, 100);
        gauge.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // The stroke width is worked out at draw time from the 100 px view: 0.1 × 100 = 10.
        assertEquals(10f, (float) ReflectionHelpers.getField(gauge, "mStrokeWidth"), 1e-4);
    }

    @Test
    public void textViewsGetTheirFontsAndTheAdjustmentPanelItsCellAndButtons() {
        Fontello_TextView icons = new Fontello_TextView(activity);
        // The icon font is kept in one static field, so every Fontello_TextView shares the same
        // Typeface object.
        Typeface fontello = ReflectionHelpers.getStaticField(Fontello_TextView.class, "sFontelloIcons");
        assertSame(fontello, icons.getTypeface());
        assertNotSame(Typeface.DEFAULT, fontello);

        D1Adj_Module panel = new D1Adj_Module(activity);
        // Building the panel inflates its layout, with the value cell as a Roboto_TextView and
        // click listeners already set on both adjust buttons.
        assertTrue(panel.findViewById(R.id.cellvalue_txv) instanceof Roboto_TextView);
        assertTrue(panel.findViewById(R.id.adj_decrease).hasOnClickListeners());
        assertTrue(panel.findViewById(R.id.adj_increase).hasOnClickListeners());
    }

    @Test
    public void dialogsShowTheirTitleViewButtonsAndChoices() {
        List<String> clicked = new ArrayList<>();
        TextView body = new TextView(activity);
        // The second button is set as the neutral button, not the negative one, since the
        // assertions read it back from BUTTON_NEUTRAL.
        AlertDialog dialog = AlertDialogCreator.ShowDialog(activity, "Title", body, android.R.string.ok,
                (d, w) -> clicked.add("ok"), android.R.string.cancel, (d, w) -> clicked.add("neutral"));
        dialog.show();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertSame(body, shadowOf(dialog).getView());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(android.R.string.ok), ok.getText().toString());
        assertEquals(activity.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        ok.performClick();
        // Click listeners run through the main looper, so it is idled before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ok"), clicked);

        // body is replaced with a new view, so the check below shows that this dialog holds its
        // own view.
        AlertDialog plain = AlertDialogCreator.ShowDialog(activity, body = new TextView(activity));
        plain.show();
        assertSame(body, shadowOf(plain).getView());

        AlertDialog choice = AlertDialogCreator.SingleChoiceWithRadioButton(activity, R.string.app_name,
                new String[]{"Classic", "BLE"}, (d, which) -> clicked.add("choice " + which));
        choice.show();
        assertEquals(activity.getString(R.string.app_name), shadowOf(choice).getTitle().toString());
        assertEquals("BLE", shadowOf(choice).getItems()[1]);
        shadowOf(choice).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1, because "ok" from the first dialog is still at index 0.
        assertEquals("choice 1", clicked.get(1));
    }

    @Test
    public void decryptionReturnsTextEncryptedWithTheKeysGivenToSkAndNullOtherwise() throws Exception {
        byte[] salt = "test salt".getBytes();
        // The test seals the text itself: PBKDF2 with HMAC-SHA1, 1000 rounds and 256 bits gives 32
        // bytes, with the first 16 used as the AES key and the last 16 as the CBC IV.
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("test password".toCharArray(), salt, 1000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, 16, "AES"), new IvParameterSpec(derived, 16, 16));
        // The text has spaces and a newline around it while the expected result below has none, so
        // Decryption trims what it decrypts.
        String sealed = Base64.encodeToString(cipher.doFinal(" ECU 42 \n".getBytes()), Base64.DEFAULT);

        // SK derives and keeps the key and IV from the password and salt; with null passed for
        // both, Decryption uses the ones SK kept.
        AES_Box.SK("test password", salt);
        assertEquals("ECU 42", AES_Box.Decryption(sealed, null, null));
        // Base64 of plain text fails to decrypt and gives null rather than an exception.
        assertNull(AES_Box.Decryption(Base64.encodeToString("not sealed at all".getBytes(), Base64.DEFAULT), null, null));
        AES_Box.SK("other password", salt);
        // Keys derived from another password give null for the same sealed text.
        assertNull(AES_Box.Decryption(sealed, null, null));
    }

    @Test
    public void localBitmapIsDecodedFromARawResource() {
        Bitmap mask = CommMath.getLocalBitmap(activity, R.mipmap.monitorbar_mask);
        // The mask comes back at 120 × 12; inside it is opaque white, while its top row is fully
        // transparent.
        assertEquals(120, mask.getWidth());
        assertEquals(12, mask.getHeight());
        assertEquals(0xFFFFFFFF, mask.getPixel(5, 5));
        assertEquals(0, mask.getPixel(5, 0));
    }
}
