package rows;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.dispatch.x.R;

/**
 * The views of one menu row (layout button_row): a picture or a font icon, title, label, status
 * and a badge. iconImage/titleText/labelText/statusText and icon/title/badge are the names the
 * menu and the finances screen use for them.
 */
public class ButtonRowHolder {
    public final ImageView iconImage;
    public final TextView icon;
    public final TextView titleText;
    public final TextView title;
    public final TextView labelText;
    public final TextView statusText;
    public final TextView badge;

    public ButtonRowHolder(View row) {
        iconImage = row.findViewById(R.id.button_row_icon_image);
        icon = row.findViewById(R.id.button_row_icon);
        titleText = row.findViewById(R.id.button_row_title);
        title = titleText;
        labelText = row.findViewById(R.id.button_row_label);
        statusText = row.findViewById(R.id.button_row_status);
        badge = row.findViewById(R.id.button_row_badge);
    }
}
