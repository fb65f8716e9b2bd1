/*
 * Shows one access-request event with its place, reason, time, date and an optional credential
 * holder. onCreate copies the event fields from the fragment arguments, using empty strings for
 * missing text, and passes the message, source id and access control system id to the inherited
 * title, itemId and accessSystemId fields. onActivityCreated then calls bindViews, which looks up
 * each view through the hosting activity and fills it from those fields, so the layout must
 * already be attached to the activity by then.
 */
package com.velvoza.mobile.ux;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.AccessControlFragment.CredentialHolder;
import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AccessRequestFragment extends DoorDetailsFragment {

    private String sourceName;
    private String sourceId;
    private String message;
    private String reason;
    /**
     * Null when the arguments carry no card holder; bindViews then leaves the card holder section
     * as the layout has it.
     */
    private CredentialHolder cardHolderData;
    /**
     * Event time in milliseconds, as new Date reads it in bindViews; 0 when the argument is
     * missing.
     */
    private long timestamp;
    private String accessControlSystemId;
    private TextView messageView;
    private TextView timeView;
    private TextView placeView;
    private TextView dateView;

    private ImageView cardHolderImage;
    private TextView cardHolderNameView;
    private TextView cardHolderDescriptionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.access_request_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args;

        // Without arguments the string fields stay null, while bindViews calls isEmpty on reason,
        // so the fragment expects arguments to be set.
        if ((args = getArguments()) != null) {
            sourceName = (args.getString("EVENT_ITEM_SOURCE") != null) ? args.getString("EVENT_ITEM_SOURCE") : "";
            sourceId = (args.getString("EVENT_ITEM_SOURCE_ID") != null) ? args.getString("EVENT_ITEM_SOURCE_ID") : "";
            message = (args.getString("EVENT_ITEM_MESSAGE") != null) ? args.getString("EVENT_ITEM_MESSAGE") : "";
            reason = (args.getString("EVENT_ITEM_REASON") != null) ? args.getString("EVENT_ITEM_REASON") : "";
            cardHolderData = (CredentialHolder) args.getSerializable("EVENT_ITEM_CARDHOLDER_DATA");
            timestamp = (args.getLong("EVENT_ITEM_TIMESTAMP") != 0) ? args.getLong("EVENT_ITEM_TIMESTAMP") : 0;
            accessControlSystemId = (args.getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") != null) ? args.getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") : "";
        }

        // Runs after the arguments are read so the inherited fields get the parsed values; without
        // arguments they receive null.
        this.title = message;
        this.itemId = sourceId;
        this.accessSystemId = accessControlSystemId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound only after super.onActivityCreated has run.
        bindViews();
    }

    private void bindViews() {

        placeView = (TextView) getActivity().findViewById(R.id.txtEventPlace);
        // An empty source name clears the place view's text.
        placeView.setText(sourceName);

        messageView = (TextView) getActivity().findViewById(R.id.txtEventMessage);

        // When the reason is empty the message view keeps the text the layout gives it; the
        // message itself is used only as the title.
        if (!reason.isEmpty()) {
            this.messageView.setText(reason);
        }

        // One Date feeds both the time and the date views, so a missing timestamp of 0 shows the
        // epoch instant in both.
        final Date date = new Date(timestamp);
        timeView = (TextView) getActivity().findViewById(R.id.txtEventTime);

        // Medium time style in the default locale and time zone, so the same event reads
        // differently with different device settings.
        final DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        df.setTimeZone(TimeZone.getDefault());
        timeView.setText(df.format(date));

        // The pattern gives an abbreviated month name, a two-digit day and a four-digit year, with
        // month names from the default locale.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
        dateView = (TextView) getActivity().findViewById(R.id.txtEventDate);
        dateView.setText(dateFormatter.format(date));

        if (cardHolderData != null) {
            // Show the card holder details
            getActivity().findViewById(R.id.cardHolderDetails).setVisibility(View.VISIBLE);

            if (cardHolderData.pictureData != null) {
                // Decode picture from base 64 string
                final byte[] decodedByte = Base64.decode(cardHolderData.pictureData.getBytes(), 0);
                final Bitmap bmp = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

                cardHolderImage = (ImageView) getActivity().findViewById(R.id.imgCardHolderImage);
                cardHolderImage.setImageBitmap(bmp);
            }

            cardHolderNameView = (TextView) getActivity().findViewById(R.id.txtCardHolderName);

            cardHolderNameView.setText(cardHolderData.name);

            cardHolderDescriptionView = (TextView) getActivity().findViewById(R.id.txtCardHolderDescription);
            cardHolderDescriptionView.setText(cardHolderData.roleNames);

            if (cardHolderData.properties != null) {

                // One row per non-null property: each row is inflated with no parent and filled
                // with the property name and value before the URL check decides whether it is
                // added.
                for (ConfigItem obj : cardHolderData.properties) {
                    if (obj != null) {

                        LinearLayout llCardHolderdetails = (LinearLayout) getActivity().findViewById(R.id.cardHolderDetailsPropertiesList);

                        View view = LayoutInflater.from(getActivity()).inflate(R.layout.access_ctrl_cardholder_details_list_item, null);

                        TextView tvCardHolderName = (TextView) view.findViewById(R.id.cardHolderDetailsListItemDescription);

                        tvCardHolderName.setText(obj.getProperty("AccessControlCredentialHolderPropertyName"));

                        TextView tvCardHolderValue = (TextView) view.findViewById(R.id.cardHolderDetailsListItemValue);
                        tvCardHolderValue.setText(obj.getProperty("AccessControlCredentialHolderPropertyValue"));

                        // skip URL properties
                        if (!Patterns.WEB_URL.matcher(obj.getProperty("AccessControlCredentialHolderPropertyValue")).matches()) {
                            // Values matching Patterns.WEB_URL are left out, so a value shaped
                            // like a web address never appears while a plain word value is listed.
                            llCardHolderdetails.addView(view);
                        }
                    }
                }
            }
        }
    }

}
