/*
 * An empty FragmentActivity subclass that adds no behaviour of its own.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
}
