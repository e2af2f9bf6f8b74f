/*
 * Measures the default display once, at construction, and exposes the results as public fields.
 * The constructor stores the context and display, then reads the density, then computes the screen
 * size. That order matters because the size step divides by the densityDpi the density step has
 * just stored. Width and height are converted to density-independent units, while realWidth and
 * realHeight come from the raw pixel size through whichever route the running API level allows.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DisplaySupport
{
    // Keeps the default display, then reads the density and the screen size from it.
    public DisplaySupport(Context context)
    {
        this.context = context;

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        readDensity();
        computeScreenSize();
    }

    /**
     * Reads the metrics from a freshly fetched default display rather than the display field and
     * stores densityDpi; the bucket label it derives is used only for the log line.
     */
    private void readDensity()
    {
        WindowManager winMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        Log.i("DisplaySupportCls", "+++ metrics.densityDpi : " + metrics.densityDpi + " +++");

        densityDpi = metrics.densityDpi;

        String dpi = null;

        switch (densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                dpi = "LDPI";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dpi = "MDPI";
                break;
            case DisplayMetrics.DENSITY_HIGH:
            // 210 and the TV density both fall under the HDPI label; any value with no case, such
            // as 420, leaves dpi null, so the log shows null.
            case DisplayMetrics.DENSITY_TV:			// 213
            case 210:
                dpi = "HDPI";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dpi = "XHDPI";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                dpi = "XXHDPI";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                dpi = "XXXDPI";
                break;
        }

        Log.i("DisplaySupportCls", "+++ DPI : " + dpi + " +++");
    }

    // Sets width/height (in dp) and realWidth/realHeight (in pixels).
    private void computeScreenSize()
    {
        // dp, 화면비트율에 의한 이론적 width, height
        float pixelScale = (float)densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
        width = display.getWidth();
        height = display.getHeight();
        // Dividing pixels by the scale gives dp: 1080 px at 480 dpi (scale 3) gives 360; the int
        // cast drops any fraction.
        width = (int) (width / pixelScale);
        height = (int) (height / pixelScale);

        DisplayMetrics realMetrics = new DisplayMetrics();
        try
        {
            int sdkVersion = android.os.Build.VERSION.SDK_INT;

            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
            {
                // real width, height from getRealMetrics
                display.getRealMetrics(realMetrics);
                realWidth = realMetrics.widthPixels;
                realHeight = realMetrics.heightPixels;
            } else if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                // window manager로 부터 가져올수 없는 경우 reflection 사용
                realWidth = 0;
                realHeight = 0;
                Method getRawWidth = null;
                Method getRawHeight = null;

                getRawHeight = Display.class.getMethod("getRawHeight");
                getRawWidth = Display.class.getMethod("getRawWidth");
                try
                {
                    realWidth = (Integer) getRawWidth.invoke(display);
                    realHeight = (Integer) getRawHeight.invoke(display);
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // 이전 버젼은 위험 감수하고 width, height을 real로 fix 시킴
                realWidth = display.getWidth();
                realHeight = display.getHeight();
            }

            Log.d("DisplaySupportCls", "+++ mWidth, mHeight, realWidth, realHeight : " + width + "," + height + ", " + realWidth + "," + realHeight +  " +++");
        }
        catch (Exception e)
        {
            // Any failure not caught inside, including a missing method from getMethod, is printed
            // and leaves the fields as already set; the constructor still completes.
            e.printStackTrace();
        }
    }

    public int width;
    public int height;
    public int realWidth;
    public int realHeight;
    /**
     * Raw density from the display metrics, for example 160 for the medium bucket; also the base
     * for the dp conversion of width and height.
     */
    public int densityDpi;
    private Context context;
    private Display display;
}
