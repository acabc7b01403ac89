/*
 * Stand-in for androidx.mediarouter's MediaRouteButton (cast route picker; not served by any Maven
 * registry): a view labelled "Cast". Casty.setUpMediaRouteButton makes a click connect or
 * disconnect the stand-in cast device.
 */
package androidx.mediarouter.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MediaRouteButton extends TextView {

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Cast");
        setGravity(Gravity.CENTER);
    }
}
