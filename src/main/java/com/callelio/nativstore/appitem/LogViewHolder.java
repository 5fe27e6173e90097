/*
 * Binds an ErrorItem as a log row: a formatted timestamp, message in the tag view, details in the
 * message view, and a colored level strip chosen by code. Visibility is settled in order. The
 * switch sets the strip for codes 2 to 6, then retryable decides the timestamp, and dismissed
 * decides tag and strip last. So dismissed overrides the strip visibility the switch chose, while
 * the color the switch set stays.
 */
package com.callelio.nativstore.appitem;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelio.nativstore.R;
import com.callelio.nativstore.item.ErrorItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.viewholders.BaseViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogViewHolder extends BaseViewHolder {

    public LinearLayout logContainer;
    public TextView timestamp;
    public TextView tag;
    public TextView message;
    public View level;

    public LogViewHolder(View view, int i) {
        super(view, i);
    }

    @Override
    public final void bindViews(View view) {
        this.logContainer = view.findViewById(R.id.log_container);
        this.timestamp = view.findViewById(R.id.timestamp);
        this.tag = view.findViewById(R.id.tag);
        this.message = view.findViewById(R.id.msg);
        this.level = view.findViewById(R.id.level);
    }

    @Override
    public final void bind(ListItemBase listItemBase) {
        Context context = this.logContainer.getContext();
        ErrorItem errorItem = (ErrorItem) listItemBase;
        // HH is the 24-hour clock, so 14:05 shows as 14:05.
        this.timestamp.setText(new SimpleDateFormat("HH:mm dd/MM/yy", Locale.ENGLISH).format(new Date(errorItem.timestamp)));
        this.tag.setText(errorItem.message);
        // Codes 2 to 6 map to brown, text color, blue, orange and red; any other code, such as 0,
        // 1 or 7, hides the strip here.
        switch (errorItem.code) {
            case 2:
                this.level.setBackgroundColor(ContextCompat.getColor(context, R.color.brown));
                this.level.setVisibility(View.VISIBLE);
                break;
            case 3:
                this.level.setBackgroundColor(ContextCompat.getColor(context, R.color.color_text));
                this.level.setVisibility(View.VISIBLE);
                break;
            case 4:
                this.level.setBackgroundColor(ContextCompat.getColor(context, R.color.blue));
                this.level.setVisibility(View.VISIBLE);
                break;
            case 5:
                this.level.setBackgroundColor(ContextCompat.getColor(context, R.color.orange));
                this.level.setVisibility(View.VISIBLE);
                break;
            case 6:
                this.level.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                this.level.setVisibility(View.VISIBLE);
                break;
            default:
                this.level.setVisibility(View.GONE);
                break;
        }
        if (errorItem.retryable) {
            this.timestamp.setVisibility(View.VISIBLE);
        } else {
            this.timestamp.setVisibility(View.GONE);
        }
        // Runs after the switch. A dismissed item with an unmapped code shows the strip with
        // whatever background it already had, and a non-dismissed item hides the strip even for
        // codes 2 to 6.
        if (errorItem.dismissed) {
            this.tag.setVisibility(View.VISIBLE);
            this.level.setVisibility(View.VISIBLE);
        } else {
            this.tag.setVisibility(View.GONE);
            this.level.setVisibility(View.GONE);
        }
        this.message.setText(errorItem.details);
    }
}
