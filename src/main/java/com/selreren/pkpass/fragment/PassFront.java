/*
 * Shows the front side of a pass, or an empty template of a pass type in preview mode.
 * onCreateView picks its source in this order: a cached file named by the "name" extra, else a
 * "type" extra that selects preview mode, else ViewerScreenActivity.pass. It then inflates one
 * layout per type ("coupon", "storeCard", "eventTicket", "boardingPass", or a generic one) and
 * binds the views through initUI. onActivityCreated fills those views from the model through setUI
 * and makes the barcode open QRPreviewActivity. setUserVisibleHint adds or removes that click
 * listener, and failures close the host activity.
 */
package com.selreren.pkpass.fragment;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selreren.pkpass.R;
import com.selreren.pkpass.activity.QRPreviewActivity;
import com.selreren.pkpass.activity.ViewerScreenActivity;
import com.selreren.pkpass.model.FilePassModel;
import com.selreren.pkpass.utils.helper.DimensionHelper;
import com.selreren.pkpass.utils.scanner.ZXingHelper;

import java.io.File;
import java.text.NumberFormat;
import java.util.Currency;

public class PassFront extends Fragment {
    private ImageView ivLogo, ivThumbnail, ivStrip, ivBarcode;
    private LinearLayout llBackground;
    private TextView tvLogoText, tvDateValue, tvNameTitle, tvNameValue, tvDateTitle,
            tvNameTitleSecondary, tvNameValueSecondary,
            tvNameSecondaryTitle, tvNameSecondaryValue,
            tvSeatTitle, tvSeatValue, tvRowTitle, tvRowValue, tvHallTitle, tvHallValue, tvTimeTitle, tvTimeValue;
    /**
     * Set from the cache or from the static ViewerScreenActivity.pass; null means either preview
     * mode or a source that yielded nothing.
     */
    public FilePassModel file;
    /**
     * Read only when there is no "name" extra, and used only while file is null.
     */
    private String type;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view;
        String name = getActivity().getIntent().getStringExtra("name");

        // The "name" extra wins even when no cached file matches; file then stays null and type
        // stays null, so the final else below closes the activity.
        if (name != null) {
            getPassFromCache(name);
        }else if(getActivity().getIntent().getStringExtra("type") != null){
            type = getActivity().getIntent().getStringExtra("type");
        }else {
            file = ViewerScreenActivity.pass;
        }

        try {
            if (file != null) {
                // A null type makes this switch throw NullPointerException, which the catch turns
                // into finishing the activity; any other unlisted string gets the generic layout.
                switch (file.getType()) {
                    case "coupon":
                        view = inflater.inflate(R.layout.content_coupon, container, false);
                        break;
                    case "storeCard":
                        view = inflater.inflate(R.layout.content_store_card, container, false);
                        break;
                    case "eventTicket":
                        view = inflater.inflate(R.layout.content_event_ticket, container, false);
                        break;
                    case "boardingPass":
                        view = inflater.inflate(R.layout.content_boarding_pass, container, false);
                        break;
                    default:
                        view = inflater.inflate(R.layout.content_generic, container, false);
                        break;
                }
                // findViewById returns null for ids the chosen layout lacks, so setUI null-checks
                // the thumbnail, strip, barcode and secondary fields.
                initUI(view);
            } else if (type != null) {
                // Preview mode: show a placeholder layout for the requested pass type
                switch (type) {
                    case "coupon":
                        view = inflater.inflate(R.layout.content_coupon, container, false);
                        break;
                    case "storeCard":
                        view = inflater.inflate(R.layout.content_store_card, container, false);
                        break;
                    case "eventTicket":
                        view = inflater.inflate(R.layout.content_event_ticket, container, false);
                        break;
                    case "boardingPass":
                        view = inflater.inflate(R.layout.content_boarding_pass, container, false);
                        break;
                    default:
                        view = inflater.inflate(R.layout.content_generic, container, false);
                        break;
                }
                initUI(view);
                // Preview mode: images get placeholders and text views get a border or a
                // translucent fill, so each slot of the layout shows. Views used here without a
                // null check must exist in every layout, or the catch ends the activity.
                ivLogo.setImageResource(R.drawable.no_image_available);
                if(ivThumbnail != null) {
                    ivThumbnail.setImageResource(R.drawable.no_image_available);
                }
                if(ivStrip != null) {
                    ivStrip.setImageResource(R.drawable.no_image_available);
                }
                ivBarcode.setImageResource(R.drawable.qr_code_scan);
                tvLogoText.setBackgroundResource(R.drawable.border);
                // ARGB #99000000 is black at alpha 0x99 = 153 of 255, about 60% opacity, which
                // gives the sample text a grey look.
                tvLogoText.setTextColor(Color.parseColor("#99000000"));
                tvLogoText.setText("Logo text\nmay be blank");
                tvDateValue.setBackgroundResource(R.drawable.border);
                tvDateValue.setTextColor(Color.parseColor("#99000000"));
                tvDateValue.setText("Date");
                tvDateTitle.setBackgroundResource(R.drawable.border);
                tvDateTitle.setTextColor(Color.parseColor("#99000000"));
                tvDateTitle.setText("Date Title");
                tvNameTitle.setBackgroundResource(R.drawable.border);
                tvNameTitle.setTextColor(Color.parseColor("#99000000"));
                tvNameValue.setBackgroundResource(R.drawable.border);
                tvNameValue.setTextColor(Color.parseColor("#99000000"));
                tvNameTitleSecondary.setBackgroundResource(R.drawable.border);
                if(tvNameSecondaryTitle != null) {
                    // #44000000 is black at alpha 0x44 = 68 of 255, about 27% opacity, a lighter
                    // fill than the bordered fields.
                    tvNameSecondaryTitle.setBackgroundColor(Color.parseColor("#44000000"));
                }
                tvNameValueSecondary.setBackgroundColor(Color.parseColor("#44000000"));
                if(tvNameSecondaryValue != null){
                    tvNameSecondaryValue.setBackgroundColor(Color.parseColor("#44000000"));
                }
                tvTimeTitle.setBackgroundColor(Color.parseColor("#44000000"));
                tvTimeValue.setBackgroundColor(Color.parseColor("#44000000"));
                tvHallTitle.setBackgroundColor(Color.parseColor("#44000000"));
                tvHallValue.setBackgroundColor(Color.parseColor("#44000000"));
                tvRowTitle.setBackgroundColor(Color.parseColor("#44000000"));
                tvRowValue.setBackgroundColor(Color.parseColor("#44000000"));
                tvSeatTitle.setBackgroundColor(Color.parseColor("#44000000"));
                tvSeatValue.setBackgroundColor(Color.parseColor("#44000000"));
            } else {
                // Reached when the name lookup missed or ViewerScreenActivity.pass was null;
                // returning null leaves the fragment without a view.
                Toast.makeText(getActivity(), "Something goes wrong in passbook processing, please, send your passbook file to developers.", Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return null;
            }
        } catch (Exception e) {
            // Any failure while inflating or filling the preview closes the activity, even in
            // preview mode.
            e.printStackTrace();
            getActivity().finish();
            return null;
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views found by initUI are bound by now. A preview has
        // no pass to fill in.
        if (file != null) setUI();
        // Called even in preview mode; barcodeFullscreen itself returns early when there is no
        // pass or no barcode.
        setListeners();
    }

    private void setListeners() {
        // The barcode view is null when the inflated layout has no such id.
        if (ivBarcode != null) {
            ivBarcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    barcodeFullscreen();
                }
            });
        }
    }

    private void barcodeFullscreen() {
        // A preview or a pass without a barcode has nothing to show full screen.
        if (file == null || file.getBarcode() == null) return;
        Intent i = new Intent(getActivity(), QRPreviewActivity.class);
        i.putExtra("format", file.getBarcode().format);
        i.putExtra("message", file.getBarcode().message);
        // Scene transitions need API 21 (Lollipop); ivBarcode is passed as the shared element
        // under the name "qrcode". Older devices start the activity without an animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(
                    getActivity(), Pair.create(ivBarcode, "qrcode"));
            startActivity(i, activityOptions.toBundle());
        } else {
            startActivity(i);
        }
    }

    private void initUI(View view) {
        ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
        ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        ivStrip = (ImageView) view.findViewById(R.id.ivStrip);
        ivBarcode = (ImageView) view.findViewById(R.id.ivBarcode);
        llBackground = (LinearLayout) view.findViewById(R.id.llBackground);
        tvLogoText = (TextView) view.findViewById(R.id.tvLogoText);
        tvDateValue = (TextView) view.findViewById(R.id.tvDateValue);
        tvDateTitle = (TextView) view.findViewById(R.id.tvDateTitle);
        tvNameTitle = (TextView) view.findViewById(R.id.tvNameTitle);
        tvNameValue = (TextView) view.findViewById(R.id.tvNameValue);
        tvNameTitleSecondary = (TextView) view.findViewById(R.id.tvNameTitleSecondary);
        tvNameSecondaryTitle = (TextView) view.findViewById(R.id.tvNameSecondaryTitle);
        tvNameValueSecondary = (TextView) view.findViewById(R.id.tvNameValueSecondary);
        tvNameSecondaryValue = (TextView) view.findViewById(R.id.tvNameSecondaryValue);
        tvTimeTitle = (TextView) view.findViewById(R.id.tvTimeTitle);
        tvTimeValue = (TextView) view.findViewById(R.id.tvTimeValue);
        tvHallTitle = (TextView) view.findViewById(R.id.tvHallTitle);
        tvHallValue = (TextView) view.findViewById(R.id.tvHallValue);
        tvRowTitle = (TextView) view.findViewById(R.id.tvRowTitle);
        tvRowValue = (TextView) view.findViewById(R.id.tvRowValue);
        tvSeatTitle = (TextView) view.findViewById(R.id.tvSeatTitle);
        tvSeatValue = (TextView) view.findViewById(R.id.tvSeatValue);

    }

    private void setUI() {

        try {
            // With a logo, the logo text is padded on the left by DimensionHelper.pxToDp of 72 to
            // clear the image. Without one, the image is hidden and the padding is reset to zero.
            if (file.getLogo() != null) {
                ivLogo.setImageBitmap(file.getLogo());
                tvLogoText.setPadding((int) DimensionHelper.pxToDp(getActivity().getApplicationContext(), 72), 0, 0, 0);
            } else {
                tvLogoText.setPadding(0, 0, 0, 0);
                ivLogo.setVisibility(View.GONE);
            }
            if (ivThumbnail != null) {
                // Unlike the strip, the thumbnail is set without checking the bitmap, so a null
                // result clears the view.
                ivThumbnail.setImageBitmap(file.getThumbnail());
            }
            if (ivStrip != null) {
                if (file.getStrip() != null) {
                    ivStrip.setImageBitmap(file.getStrip());
                }
            }
            // A background image, when present, replaces the solid background color.
            if (file.getBackground() == null) {
                llBackground.setBackgroundColor(file.getBackgroundColor());
            } else {
                llBackground.setBackground(new BitmapDrawable(file.getBackground()));
            }
            tvLogoText.setTextColor(file.getForegroundColor());
            tvLogoText.setText(file.getLogoText());
            tvDateValue.setTextColor(file.getForegroundColor());
            tvDateValue.setText(file.getDate());
            tvDateTitle.setTextColor(file.getLabelColor());
            tvDateTitle.setText(file.getDateTitle());
            tvNameValue.setTextColor(file.getForegroundColor());
            // For a store card with a currency code, the name value is parsed as a number and
            // formatted in the device locale; for example "12.5" with "USD" shows as $12.50 in US
            // English. A non-numeric value or an unknown code throws, and the catch closes the
            // screen.
            if (file.getType().equals("storeCard")) {
                if (file.getCurrency() != null) {
                    NumberFormat format = NumberFormat.getCurrencyInstance();
                    format.setCurrency(Currency.getInstance(file.getCurrency()));
                    tvNameValue.setText(format.format(Double.parseDouble(file.getName())));
                } else {
                    tvNameValue.setText(file.getName());
                }
            } else {
                tvNameValue.setText(file.getName());
            }
            // Store cards color this title with the foreground color, other types with the label
            // color.
            if (file.getType().equals("storeCard")) {
                tvNameTitle.setTextColor(file.getForegroundColor());
            } else {
                tvNameTitle.setTextColor(file.getLabelColor());
            }
            tvNameTitle.setText(file.getNameTitle());
            // The two pairs of secondary fields come from different layouts; each pair is filled
            // only when both of its views were found.
            if (tvNameValueSecondary != null && tvNameTitleSecondary != null) {
                tvNameValueSecondary.setTextColor(file.getForegroundColor());
                tvNameValueSecondary.setText(file.getNameSecondary());
                tvNameTitleSecondary.setTextColor(file.getLabelColor());
                tvNameTitleSecondary.setText(file.getNameTitleSecondary());
            }
            if (tvNameSecondaryValue != null && tvNameSecondaryTitle != null) {
                tvNameSecondaryValue.setTextColor(file.getForegroundColor());
                tvNameSecondaryValue.setText(file.getSecondaryName());
                tvNameSecondaryTitle.setTextColor(file.getLabelColor());
                tvNameSecondaryTitle.setText(file.getNameSecondaryTitle());
            }
            tvTimeValue.setTextColor(file.getForegroundColor());
            tvTimeValue.setText(file.getTime());
            tvTimeTitle.setTextColor(file.getLabelColor());
            tvTimeTitle.setText(file.getTimeTitle());
            tvHallValue.setTextColor(file.getForegroundColor());
            tvHallValue.setText(file.getHall());
            tvHallTitle.setTextColor(file.getLabelColor());
            tvHallTitle.setText(file.getHallTitle());
            tvRowValue.setTextColor(file.getForegroundColor());
            tvRowValue.setText(file.getRow());
            tvRowTitle.setTextColor(file.getLabelColor());
            tvRowTitle.setText(file.getRowTitle());
            tvSeatValue.setTextColor(file.getForegroundColor());
            tvSeatValue.setText(file.getSeat());
            tvSeatTitle.setTextColor(file.getLabelColor());
            tvSeatTitle.setText(file.getSeatTitle());
            if (file.getBarcode() != null) {
                // Linear barcodes (PDF417, CODE128...) get a wide image, 2D codes a square one
                if (file.getBarcode().format.contains("PDF") || file.getBarcode().format.contains("CODE")) {
                    // 400 by 100 is passed to ZXingHelper.generate when the format string contains
                    // "PDF" or "CODE".
                    ivBarcode.setImageBitmap(ZXingHelper.generate(file.getBarcode().format,
                            file.getBarcode().message,
                            400, 100));
                } else {
                    // Every other format, including one with neither substring, gets a 200 by 200
                    // image.
                    ivBarcode.setImageBitmap(ZXingHelper.generate(file.getBarcode().format,
                            file.getBarcode().message,
                            200, 200));
                }
            }

        } catch (Exception e) {
            // A pass that fails to show closes the screen.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Something goes wrong in passbook processing, please, send your passbook file to developers.", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }

    /**
     * Linear search of the cache directory for the file named by the extra; the first exact match
     * becomes the model and the loop stops.
     */
    private void getPassFromCache(String name) {
        File dir = getActivity().getCacheDir();
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file1 : files) {
                // The extra is the cached file's name.
                if (name.equals(file1.getName())) {
                    file = new FilePassModel(file1);
                    break;
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        setAutoLink(isVisibleToUser);
    }

    private void setAutoLink(boolean isVisibleToUser) {
        if (ivBarcode != null) {
            // When visible, this replaces the listener from setListeners with an equivalent one;
            // when hidden, clearing it makes taps on the off-screen page do nothing.
            if (isVisibleToUser) {
                ivBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        barcodeFullscreen();
                    }
                });
            } else {
                ivBarcode.setOnClickListener(null);
            }
        }
    }
}
