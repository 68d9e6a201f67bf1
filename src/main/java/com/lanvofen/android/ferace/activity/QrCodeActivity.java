/*
 * Shows the signed-in user's name and a QR code whose text is USER_PREFIX followed by the Base64
 * of the user id's UTF-8 bytes. encode turns ZXing's bit matrix into a square bitmap that onCreate
 * puts in the image view. If encoding throws, the stack trace is printed and the image view is
 * left as it was.
 */
package com.lanvofen.android.ferace.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.utils.Base64Util;

import java.nio.charset.Charset;

/**
 * 我的二维码: the signed-in user's QR code. SearchFriendActivity's scan reads the part after the
 * first '?' as the Base64 of the user id, so the code holds exactly that.
 */
public class QrCodeActivity extends BaseActivity {

    public static final String USER_PREFIX = "ferace://user?";
    private static final int SIZE = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        initTitleBar(R.string.my_qr_code);
        UserBean user = UserBean.getInstance();
        ((TextView) findViewById(R.id.name_tv)).setText(user.userName);
        // trim drops any whitespace around the encoded text, so the part after '?' is only the
        // Base64.
        String content = USER_PREFIX + Base64Util.encryptBASE64(user.userid.getBytes(Charset.forName("UTF-8"))).trim();
        try {
            ((ImageView) findViewById(R.id.qr_code_iv)).setImageBitmap(encode(content, SIZE));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap encode(String content, int size) throws WriterException {
        // The writer fits the code and its margin into a size by size matrix, here 480 by 480.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Pixels are row-major while matrix.get takes the column first: with size 480,
                // module (x=3, y=2) lands at index 2*480+3 = 963.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
