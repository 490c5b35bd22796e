/*
 * Drives a hidden debug icon inside a container view. A long press unlocks the container, then
 * five quick taps turn debug mode on, show the icon and open the debug dialog. While debug is
 * active, each tap reopens the dialog, and the dialog's listener turns debug off and locks the
 * container again. The listeners, setDebugActive and the icon refresh all share the unlocked and
 * debugActive flags.
 */
package app.debug;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.alert.DebugAlertDialog;

public class DebugIconToggle {
    private boolean unlocked, debugActive;
    private int tapCount=0;
    private long lastTapMillis=0;
    private Activity activity;
    private View iconView;
    private View container;
    public DebugIconToggle(final Activity activity,View debugIconContainer,boolean debugMode) {
        this.activity=activity;
        this.container=debugIconContainer;

        iconView=this.container.findViewById(R.id.debugIcon);
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                unlocked=true;
                Toast.makeText(activity,"*",Toast.LENGTH_SHORT).show();
                refreshIconVisibility();
                return true;
            }
        });
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(unlocked) {
                    if(debugActive) {
                        showDebugDialog();
                    } else {
                        // Five quick taps (under 500 ms apart) activate debug mode
                        if(lastTapMillis!=0 && System.currentTimeMillis()-lastTapMillis>500) {
                            // A gap over 500 ms restarts the count, so taps at 0, 300, 700 and
                            // 1300 ms give counts 1, 2, 3, then 1.
                            tapCount=0;
                        }
                        tapCount++;
                        if(tapCount==5) {
                            debugActive=true;
                            showDebugDialog();
                            refreshIconVisibility();
                        }
                        lastTapMillis=System.currentTimeMillis();
                    }
                }
            }
        });

        // Starting in debug mode also marks the container unlocked, so taps open the dialog
        // without a long press.
        setDebugActive(debugMode);

        refreshIconVisibility();
    }

    public void refreshIconVisibility() {
        // INVISIBLE hides the icon but keeps its layout space.
        iconView.setVisibility(debugActive ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDebugActive(boolean active) {
        this.unlocked=active;
        this.debugActive=active;
        refreshIconVisibility();
    }

    public void showDebugDialog() {
        new DebugAlertDialog(activity,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both flags, so a long press is needed again before taps count.
                setDebugActive(false);
            }
        }).show();
    }
}
