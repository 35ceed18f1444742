package com.selnotra.humidifier3;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    /**
     * Returns the largest power of two that keeps both halved sides at or above the request.
     * Example: 2000x1500 with 500x500 requested gives 2, since a factor of 4 would make the height
     * 375; the decode is 1000x750.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options  options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // 해상도가 요청된 너비와 높이를 초과할 때 샘플 크기를 계산합니다.
            // 원래 이미지를 2 씩 줄여서 반드시 요청된 bitmap에 대한 해상도를 초과해야 합니다.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res,
                                                         int resId, int reqWidth, int reqHeight) {

        // 먼저 메모리에 로딩 하지 않고 graphic의 크기와 유형을 디코딩합니다.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // 실제 크기가 있는 새로운 Bitmap을 실제로 decode decode합니다.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Without resetting this, the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }
}
