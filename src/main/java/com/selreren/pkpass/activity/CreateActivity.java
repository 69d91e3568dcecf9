/*
 * Builds a pass from a two-step form. First a radio group picks one of five pass types. Next then
 * swaps in a layout for that type, whose fields, colours, images and barcode are collected. The
 * selected flag and the type index decide which views initUI finds, which listeners setListeners
 * attaches, and which branch createPassbookFromFields and savePassbook follow. A barcode can be
 * typed or scanned; a scan comes back through static fields on QRActivity, which onResume reads.
 * Preview packs the model and images into an intent, while done writes images, pass.json, a SHA-1
 * manifest and a signature into a cache folder named from the model's hash code.
 */
package com.selreren.pkpass.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.selreren.pkpass.R;
import com.selreren.pkpass.model.Barcode;
import com.selreren.pkpass.model.FilePassModel;
import com.selreren.pkpass.model.passbook.BarcodeModel;
import com.selreren.pkpass.model.passbook.ItemModel;
import com.selreren.pkpass.model.passbook.PassbookModel;
import com.selreren.pkpass.model.passbook.TypePassModel;
import com.selreren.pkpass.utils.PKCS7Signer;
import com.selreren.pkpass.utils.scanner.ZXingHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves every image view, colour button, barcode image and add button on the second
 * step, and onClick tells them apart by view id.
 */
public class CreateActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the image picker, checked in onActivityResult. It has the same value as the
     * permission code below, but that code is matched in a different callback,
     * onRequestPermissionsResult.
     */
    private final int PICK_PHOTO_FOR_AVATAR = 1;
    /**
     * Camera permission request code, matched again in onRequestPermissionsResult.
     */
    private final int PERMISSIONS_REQUEST_RESULT = 1;
    /**
     * Log tag taken from the runtime class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * type is 0 to 4 for boarding pass, event ticket, coupon, store card and generic, as set by
     * selectType. image is 1 to 3 for logo, icon and thumbnail; onClick sets it before the picker
     * opens, so onActivityResult knows which view to fill.
     */
    private int type, image;
    /**
     * False while the type radio group is showing and true once Next has swapped in a type layout.
     * It decides which views initUI looks up, whether setListeners attaches anything, and which
     * menu is inflated.
     */
    private boolean selected;
    /**
     * Rebuilt from the form on every preview and every done, so each build draws a new serial
     * number. savePassbook reads it and names its folder from its hash code.
     */
    private FilePassModel passbook;
    private RadioGroup rgType;
    private Spinner sType, sClass;
    private Button bCircleColor, bPrimaryText, bSecondaryText;
    /**
     * Background, foreground and label colours, in that order, matching the colour buttons through
     * typePicker. As an ARGB int, -1 is opaque white, so a colour never picked is saved as
     * rgb(255, 255, 255).
     */
    private int[] colors = new int[]{-1, -1, -1};
    private ImageButton ibAdd;
    private ImageView ivQRcode, ivLogo, ivIcon, ivThumbnail;
    /**
     * The same twenty fields as the edit texts below, each wrapping its edit text;
     * fieldsValidation sets errors on them and the watchers clear them.
     */
    private TextInputLayout tilLogoText, tilDate, tilDateTitle, tilTime, tilTimeTitle, tilHall, tilHallTitle, tilRow, tilRowTitle, tilSeat, tilSeatTitle, tilName, tilNameTitle, tilSecondaryName, tilNameSecondaryTitle, tilNameSecondary, tilNameTitleSecondary, tilBarcode, tilBack1Label, tilBack1Value;
    /**
     * Looked up only on the second step. Any that the chosen layout lacks stay null, because
     * findViewById returns null for an id it cannot find; that is why setListeners tests many of
     * them.
     */
    private EditText etLogoText, etDate, etDateTitle, etTime, etTimeTitle, etHall, etHallTitle, etRow, etRowTitle, etSeat, etSeatTitle, etName, etNameTitle, etSecondaryName, etNameSecondaryTitle, etNameSecondary, etNameTitleSecondary, etBarcode, etBack1Label, etBack1Value;
    /**
     * Positions in llLayout of the rows added by addBackField, in the order they were added.
     * savePassbook reads each row's label and value through these positions, and the delete
     * handler shifts them when a row above is removed.
     */
    List<Integer> childs = new ArrayList<>();
    /**
     * Container that holds the added back-field rows ahead of its last two children.
     */
    LinearLayout llLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view set here is the first-step layout with the type radio group; selectType
        // later replaces it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);
        // The up arrow is enabled only if the theme provides a support action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A scan belongs to the form it was made for: a new creator starts with none.
        QRActivity.barcodeMessage = null;
        QRActivity.barcodeFormat = null;
        // With selected still false, initUI only finds the radio group and setListeners attaches
        // nothing. Both run again from the Next action once a type is chosen.
        initUI();
        setUI();
        setListeners();
    }

    /**
     * Finds the views for the current step. On the second step it must run after selectType has
     * set the new content view, or every lookup would search the old layout.
     */
    private void initUI() {
        if (!selected) {
            // rgType is kept after the layout swap; selectType reads it once, and
            // onOptionsItemSelected reads it only on the first step.
            rgType = (RadioGroup) findViewById(R.id.rgType);
        } else {
            bPrimaryText = (Button) findViewById(R.id.bPrimaryText);
            bSecondaryText = (Button) findViewById(R.id.bSecondaryText);
            bCircleColor = (Button) findViewById(R.id.bCircleColor);
            ivQRcode = (ImageView) findViewById(R.id.ivQRcode);
            ivLogo = (ImageView) findViewById(R.id.ivLogo);
            ivIcon = (ImageView) findViewById(R.id.ivIcon);
            ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);
            sType = (Spinner) findViewById(R.id.sType);
            sClass = (Spinner) findViewById(R.id.sClass);
            etLogoText = (EditText) findViewById(R.id.etLogoText);
            etDate = (EditText) findViewById(R.id.etDate);
            etDateTitle = (EditText) findViewById(R.id.etDateTitle);
            etTime = (EditText) findViewById(R.id.etTime);
            etTimeTitle = (EditText) findViewById(R.id.etTimeTitle);
            etHall = (EditText) findViewById(R.id.etHall);
            etHallTitle = (EditText) findViewById(R.id.etHallTitle);
            etRow = (EditText) findViewById(R.id.etRow);
            etRowTitle = (EditText) findViewById(R.id.etRowTitle);
            etSeat = (EditText) findViewById(R.id.etSeat);
            etSeatTitle = (EditText) findViewById(R.id.etSeatTitle);
            etName = (EditText) findViewById(R.id.etName);
            etNameTitle = (EditText) findViewById(R.id.etNameTitle);
            etSecondaryName = (EditText) findViewById(R.id.etSecondaryName);
            etNameSecondaryTitle = (EditText) findViewById(R.id.etNameSecondaryTitle);
            etNameSecondary = (EditText) findViewById(R.id.etNameSecondary);
            etNameTitleSecondary = (EditText) findViewById(R.id.etNameTitleSecondary);
            etBarcode = (EditText) findViewById(R.id.etBarcode);
            etBack1Label = (EditText) findViewById(R.id.etBack1Label);
            etBack1Value = (EditText) findViewById(R.id.etBack1Value);
            // The layouts wrapping each edit text, found by matching ids, so the watchers and
            // fieldsValidation can show and clear errors on them.
            tilLogoText = (TextInputLayout) findViewById(R.id.tilLogoText);
            tilDateTitle = (TextInputLayout) findViewById(R.id.tilDateTitle);
            tilDate = (TextInputLayout) findViewById(R.id.tilDate);
            tilNameTitle = (TextInputLayout) findViewById(R.id.tilNameTitle);
            tilName = (TextInputLayout) findViewById(R.id.tilName);
            tilNameSecondaryTitle = (TextInputLayout) findViewById(R.id.tilNameSecondaryTitle);
            tilNameSecondary = (TextInputLayout) findViewById(R.id.tilNameSecondary);
            tilNameTitleSecondary = (TextInputLayout) findViewById(R.id.tilNameTitleSecondary);
            tilSecondaryName = (TextInputLayout) findViewById(R.id.tilSecondaryName);
            tilTime = (TextInputLayout) findViewById(R.id.tilTime);
            tilTimeTitle = (TextInputLayout) findViewById(R.id.tilTimeTitle);
            tilHall = (TextInputLayout) findViewById(R.id.tilHall);
            tilHallTitle = (TextInputLayout) findViewById(R.id.tilHallTitle);
            tilRow = (TextInputLayout) findViewById(R.id.tilRow);
            tilRowTitle = (TextInputLayout) findViewById(R.id.tilRowTitle);
            tilSeat = (TextInputLayout) findViewById(R.id.tilSeat);
            tilSeatTitle = (TextInputLayout) findViewById(R.id.tilSeatTitle);
            tilBarcode = (TextInputLayout) findViewById(R.id.tilBarcode);
            tilBack1Label = (TextInputLayout) findViewById(R.id.tilBack1Label);
            tilBack1Value = (TextInputLayout) findViewById(R.id.tilBack1Value);
            // setListeners tests ibAdd for null before use, while addBackField uses llLayout
            // directly, so any layout that shows the add button must also hold llLayout.
            ibAdd = (ImageButton) findViewById(R.id.ibAdd);
            llLayout = (LinearLayout) findViewById(R.id.llLayout);
        }
    }

    private void setUI() {
    }

    /**
     * Does work only on the second step. Every watcher has the same shape: once its edit text
     * holds text, it clears the error that fieldsValidation set on the matching layout. Views
     * tested for null are those a type layout may lack. The untested ones (logo, icon, colour
     * buttons, barcode image, name, name title, time, time title, logo text and barcode fields)
     * are used directly, so every type layout has to contain them.
     */
    private void setListeners() {
        if (selected) {
            ivLogo.setOnClickListener(this);
            ivIcon.setOnClickListener(this);
            // ivThumbnail is looked up for every type but tested here, because a layout may not
            // hold it.
            if (ivThumbnail != null)
                ivThumbnail.setOnClickListener(this);
            bCircleColor.setOnClickListener(this);
            bPrimaryText.setOnClickListener(this);
            bSecondaryText.setOnClickListener(this);
            ivQRcode.setOnClickListener(this);
            if (etDateTitle != null) {
                // The watcher reads etDateTitle through the activity field, which already points
                // at the new layout's view by the time text changes.
                etDateTitle.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only a non-empty field clears the error; deleting all text leaves the
                        // layout as it is until the next validation.
                        if (!etDateTitle.getText().toString().equals("")) {
                            tilDateTitle.setError(null);
                            tilDateTitle.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            if (etDate != null) {
                // The date watcher clears the date error the same way; fieldsValidation does not
                // set one now, so this only matters if such a check is added.
                etDate.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etDate.getText().toString().equals("")) {
                            tilDate.setError(null);
                            tilDate.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            // Attached without a null test, so the name title field must exist in every type
            // layout.
            etNameTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!etNameTitle.getText().toString().equals("")) {
                        tilNameTitle.setError(null);
                        tilNameTitle.setErrorEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Like the name title, etName is used unguarded and must exist in each type layout.
            etName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!etName.getText().toString().equals("")) {
                        tilName.setError(null);
                        tilName.setErrorEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            if (etNameSecondaryTitle != null) {
                etNameSecondaryTitle.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etNameSecondaryTitle.getText().toString().equals("")) {
                            tilNameSecondaryTitle.setError(null);
                            tilNameSecondaryTitle.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            if (etSecondaryName != null) {
                etSecondaryName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etSecondaryName.getText().toString().equals("")) {
                            tilSecondaryName.setError(null);
                            tilSecondaryName.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            if (etNameTitleSecondary != null) {
                etNameTitleSecondary.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etNameTitleSecondary.getText().toString().equals("")) {
                            tilNameTitleSecondary.setError(null);
                            tilNameTitleSecondary.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            if (etNameSecondary != null) {
                etNameSecondary.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etNameSecondary.getText().toString().equals("")) {
                            tilNameSecondary.setError(null);
                            tilNameSecondary.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            // The time pair is attached unguarded; createPassbookFromFields also reads etTime and
            // etTimeTitle for every type.
            etTimeTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!etTimeTitle.getText().toString().equals("")) {
                        tilTimeTitle.setError(null);
                        tilTimeTitle.setErrorEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            etTime.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!etTime.getText().toString().equals("")) {
                        tilTime.setError(null);
                        tilTime.setErrorEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // The hall, row and seat pairs are optional here, but createPassbookFromFields reads
            // them for the types that use them, so those layouts must hold them.
            if (etHallTitle != null) {
                etHallTitle.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etHallTitle.getText().toString().equals("")) {
                            tilHallTitle.setError(null);
                            tilHallTitle.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            if (etHall != null) {
                etHall.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etHall.getText().toString().equals("")) {
                            tilHall.setError(null);
                            tilHall.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            if (etRowTitle != null) {
                etRowTitle.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etRowTitle.getText().toString().equals("")) {
                            tilRowTitle.setError(null);
                            tilRowTitle.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            if (etRow != null) {
                etRow.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etRow.getText().toString().equals("")) {
                            tilRow.setError(null);
                            tilRow.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            if (etSeatTitle != null) {
                etSeatTitle.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etSeatTitle.getText().toString().equals("")) {
                            tilSeatTitle.setError(null);
                            tilSeatTitle.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            if (etSeat != null) {
                etSeat.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etSeat.getText().toString().equals("")) {
                            tilSeat.setError(null);
                            tilSeat.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            // Clears the error that fieldsValidation puts on the logo text when it is empty.
            etLogoText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!etLogoText.getText().toString().equals("")) {
                        tilLogoText.setError(null);
                        tilLogoText.setErrorEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Typing clears the barcode error; a scan alone does not, since only a text change
            // fires this watcher. The error then stays until the next validation passes.
            etBarcode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!etBarcode.getText().toString().equals("")) {
                        tilBarcode.setError(null);
                        tilBarcode.setErrorEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // The two back edit texts feed the passport and residence back fields of a boarding
            // pass in savePassbook.
            if (etBack1Label != null) {
                etBack1Label.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etBack1Label.getText().toString().equals("")) {
                            tilBack1Label.setError(null);
                            tilBack1Label.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            if (etBack1Value != null) {
                etBack1Value.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!etBack1Value.getText().toString().equals("")) {
                            tilBack1Value.setError(null);
                            tilBack1Value.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            // ibAdd is optional; when present, it adds a back-field row through addBackField.
            if (ibAdd != null)
                ibAdd.setOnClickListener(this);
        }
    }

    /**
     * Draws the last scan on ivQRcode when QRActivity has left both a message and a format.
     * Otherwise the view keeps what it shows, such as the scan placeholder that fieldsValidation
     * compares against. On the first step ivQRcode is still null, but onCreate has cleared both
     * statics, so the test fails before the view is touched.
     */
    private void setQRcode() {
        if (QRActivity.barcodeMessage != null && QRActivity.barcodeFormat != null) {
            // The format is matched by substring, so any format name containing PDF or CODE takes
            // a wide 200 by 100 image; every other format takes 100 by 100. The two wide branches
            // produce the same size.
            Barcode barcode = new Barcode(QRActivity.barcodeMessage, QRActivity.barcodeFormat.toString(), null, null);
            if (barcode.format.contains("PDF")) {
                ivQRcode.setImageBitmap(ZXingHelper.generate(barcode.format, barcode.message, 200, 100));
            } else if (barcode.format.contains("CODE")) {
                ivQRcode.setImageBitmap(ZXingHelper.generate(barcode.format, barcode.message, 200, 100));
            } else {
                ivQRcode.setImageBitmap(ZXingHelper.generate(barcode.format, barcode.message, 100, 100));
            }
        }
    }

    /**
     * Opens the scanner at once when the camera permission is already held. Otherwise it asks for
     * the permission, and onRequestPermissionsResult opens the scanner if the permission is
     * granted.
     */
    private void permissionCheck() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_RESULT);
        } else {
            // The scanner leaves its result in QRActivity's static fields, which setQRcode reads
            // in onResume when this activity comes back.
            Intent intent = new Intent(this, QRActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RESULT: {
                // An empty grantResults array, which Android returns when the request is
                // interrupted, is treated as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, QRActivity.class);
                    startActivity(intent);
                } else {
                    // A refusal only shows a notice; its OK button closes the dialog and the
                    // scanner is not opened.
                    new AlertDialog.Builder(CreateActivity.this).setTitle("Action warning").setMessage("Disabling this permission will not allow you to browse the .pkpass file in local storage.\nIf you want to enable this permission go to Settings->Apps->PKpass and enable required permission").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Opens a colour picker for whichever of the three colour buttons was tapped, seeded with that
     * button's stored colour. Set stores the picked colour in colors and paints the tapped button,
     * whose background must be a GradientDrawable or the cast throws; Cancel changes nothing.
     */
    private void showPickerDialog(final View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_color_picker, null);

        final ColorPicker picker = (ColorPicker) dialogView.findViewById(R.id.picker);
        SVBar svBar = (SVBar) dialogView.findViewById(R.id.svBar);
        picker.addSVBar(svBar);

        //     0 - cl, 1 - pt, 2 - st
        final int[] typePicker = new int[1];

        switch (v.getId()) {
            case R.id.bCircleColor:
                // A stored 0 leaves the picker at its own starting colour. The initial -1 is not
                // 0, so white is passed in until a colour is picked.
                if (colors[0] != 0)
                    picker.setColor(colors[0]);
                typePicker[0] = 0;
                break;
            case R.id.bPrimaryText:
                if (colors[1] != 0)
                    picker.setColor(colors[1]);
                typePicker[0] = 1;
                break;
            case R.id.bSecondaryText:
                if (colors[2] != 0)
                    picker.setColor(colors[2]);
                typePicker[0] = 2;
                break;
        }


        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle("Choose color").setPositiveButton("Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (typePicker[0]) {
                    case 0:
                        colors[0] = picker.getColor();
                        // v is the tapped button, captured as final, so the new colour is painted
                        // on the same button that opened the dialog.
                        GradientDrawable bgShape = (GradientDrawable) v.getBackground();
                        bgShape.setColor(colors[0]);
                        break;
                    case 1:
                        colors[1] = picker.getColor();
                        bgShape = (GradientDrawable) v.getBackground();
                        bgShape.setColor(colors[1]);
                        break;
                    case 2:
                        colors[2] = picker.getColor();
                        bgShape = (GradientDrawable) v.getBackground();
                        bgShape.setColor(colors[2]);
                        break;
                }
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Asks any app that serves image content for one picture. The result comes back to
     * onActivityResult, which relies on image having been set by onClick first.
     */
    public void pickImage() {
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*");
        startActivityForResult(pickPhoto, PICK_PHOTO_FOR_AVATAR);
    }

    /**
     * Decodes the picked image and scales it for the slot chosen by image. The logo keeps its
     * aspect ratio at 90 pixels high, the icon is forced to 87 by 87, and the thumbnail keeps its
     * ratio at 270 pixels high. A cancelled pick returns a result code other than RESULT_OK and is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_PHOTO_FOR_AVATAR) {
                if (data == null) {
                    return;
                }
                InputStream inputStream = null;
                try {
                    inputStream = getApplicationContext().getContentResolver().openInputStream(data.getData());
                    // The stream is closed right after decoding, because the bitmap no longer
                    // needs it.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    switch (image) {
                        case 1:
                            // Integer division truncates the width. A 400 by 200 logo becomes 400
                            // * 90 / 200 = 180 by 90, and a 100 by 300 logo becomes 30 by 90.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * 90) / bitmap.getHeight(), 90, true);
                            ivLogo.setImageBitmap(bitmap);
                            break;
                        case 2:
                            // Once stored at 87 by 87, the icon is already square, so the centred
                            // crop in savePassbook keeps all of it.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 87, 87, true);
                            ivIcon.setImageBitmap(bitmap);
                            break;
                        case 3:
                            // For a 600 by 400 thumbnail the width is 600 * 270 / 400 = 405,
                            // giving 405 by 270.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * 270) / bitmap.getHeight(), 270, true);
                            ivThumbnail.setImageBitmap(bitmap);
                            break;
                    }

                } catch (IOException e) {
                    // A failed open or close is only logged, and the view keeps its previous
                    // image.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // One menu before the type is chosen and another after. The Next action calls
        // invalidateOptionsMenu, which makes this run again with selected set to true.
        if (!selected)
            getMenuInflater().inflate(R.menu.menu_create_next, menu);
        else
            getMenuInflater().inflate(R.menu.menu_create, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Builds a fresh model, with a new serial number, and attaches PNG bytes only for
            // images that no longer show the placeholder. The viewer receives the model under
            // "pass" and each image under its own key.
            case R.id.action_preview:
                if (fieldsValidation()) {
                    Intent intent = new Intent(CreateActivity.this, ViewerScreenActivity.class);
                    createPassbookFromFields();
                    intent.putExtra("pass", passbook);
                    // The logo bitmap is read before the placeholder test, so the logo view must
                    // always hold a BitmapDrawable.
                    Bitmap b = ((BitmapDrawable) ivLogo.getDrawable()).getBitmap();
                    // Comparing constant states tells whether the view still shows the placeholder
                    // resource. A picked image is set as a new bitmap drawable whose state
                    // differs, so it passes the test.
                    if (ivLogo.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.no_image_available).getConstantState()) {
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.PNG, 100, bs);
                        intent.putExtra("logo", bs.toByteArray());
                    }
                    if (ivIcon.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.no_image_available).getConstantState()) {
                        b = ((BitmapDrawable) ivIcon.getDrawable()).getBitmap();
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.PNG, 100, bs);
                        intent.putExtra("icon", bs.toByteArray());
                    }
                    // The thumbnail is attached only when the layout has the view and it holds a
                    // picked image.
                    if (ivThumbnail != null && ivThumbnail.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.no_image_available).getConstantState()) {
                        b = ((BitmapDrawable) ivThumbnail.getDrawable()).getBitmap();
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.PNG, 100, bs);
                        intent.putExtra("thumbnail", bs.toByteArray());
                    }
                    startActivity(intent);
                }
                break;
            case R.id.action_done:
                if (fieldsValidation()) {
                    // The model is built here from the fields as they are now, so edits made after
                    // a preview are saved. The screen closes once the pass is saved.
                    createPassbookFromFields();
                    if (savePassbook())
                        onBackPressed();
                }
                break;
            // Order matters here. selected must be true before initUI and setListeners run, and
            // selectType must swap the layout before initUI looks up the new views.
            case R.id.action_next:
                if (rgType.getCheckedRadioButtonId() != -1) {
                    selected = true;
                    invalidateOptionsMenu();
                    selectType();
                    initUI();
                    setListeners();
                } else {
                    // Without a checked type, the first step stays and a toast is shown.
                    Toast.makeText(getApplicationContext(), "Please, choose one of passbook types listed", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks only the logo text and the barcode. Each failing field gets its own error message,
     * and one toast follows if any check failed. The barcode passes when text was typed or when
     * ivQRcode no longer shows the scan placeholder, which only setQRcode replaces after a scan.
     */
    private boolean fieldsValidation() {
        boolean valid = true;
        if (etLogoText.getText().toString().equals("")) {
            tilLogoText.setErrorEnabled(true);
            tilLogoText.setError("Cannot be empty");
            valid = false;
        }
        // Both halves must hold to fail: an empty field and an image still showing the
        // placeholder. A scan with an empty field passes.
        if (etBarcode.getText().toString().equals("") && ivQRcode.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.qr_code_scan).getConstantState()) {
            tilBarcode.setErrorEnabled(true);
            tilBarcode.setError("Cannot be empty or scan barcode");
            valid = false;
        }
        if (!valid) {
            Toast.makeText(getApplicationContext(), "Check all fields to be filled", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * Writes the pass folder in the cache directory: icon and logo PNGs at three sizes, thumbnails
     * for event tickets, pass.json built from a PassbookModel, then manifest.json with a hash of
     * each written file, and a signature over the manifest. Any failure before pass.json is closed
     * shows a toast and returns false. Failures in the manifest or signature are only logged, and
     * true is still returned.
     */
    private boolean savePassbook() {
        // The folder name comes from the model's hash code. mkdirs returns false when the folder
        // already exists, and the files inside are then overwritten.
        String filePath = getCacheDir() + File.separator + "passbook_" + passbook.hashCode();
        Log.i(TAG, filePath);
        boolean made = new File(filePath).mkdirs();
        Log.i(TAG, String.valueOf(made));
        try {
            FileOutputStream out;
            // The icon bitmap is taken before the placeholder test, so the icon view must hold a
            // BitmapDrawable even when nothing was picked.
            Bitmap bitmap = ((BitmapDrawable) ivIcon.getDrawable()).getBitmap();
            Bitmap bitmapScaled;
            // crop the icon to a centered square
            if (bitmap.getWidth() >= bitmap.getHeight()) {
                // For a 300 by 200 image the crop starts at x = 150 - 100 = 50 and takes 200 by
                // 200; a 200 by 300 image starts at y = 50 instead.
                bitmapScaled = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
            } else {
                bitmapScaled = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
            }
            if (ivIcon.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.no_image_available).getConstantState()) {
                out = new FileOutputStream(filePath + File.separator + "icon@3x.png");
                // Each smaller size is scaled from the previous one, so the icon goes from 87 to
                // 58 to 29 pixels square.
                bitmapScaled = Bitmap.createScaledBitmap(bitmapScaled, 87, 87, true);
                bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                out = new FileOutputStream(filePath + File.separator + "icon@2x.png");
                bitmapScaled = Bitmap.createScaledBitmap(bitmapScaled, 58, 58, true);
                bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                out = new FileOutputStream(filePath + File.separator + "icon.png");
                bitmapScaled = Bitmap.createScaledBitmap(bitmapScaled, 29, 29, true);
                bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            if (ivLogo.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.no_image_available).getConstantState()) {
                bitmap = ((BitmapDrawable) ivLogo.getDrawable()).getBitmap();
                out = new FileOutputStream(filePath + File.separator + "logo@3x.png");
                // Each logo size is scaled from the original bitmap. A 180 by 90 logo yields 180
                // by 90, 120 by 60 and 60 by 30.
                bitmapScaled = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * 90) / bitmap.getHeight(), 90, true);
                bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                out = new FileOutputStream(filePath + File.separator + "logo@2x.png");
                bitmapScaled = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * 60) / bitmap.getHeight(), 60, true);
                bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                out = new FileOutputStream(filePath + File.separator + "logo.png");
                bitmapScaled = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * 30) / bitmap.getHeight(), 30, true);
                bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            File passJson = new File(filePath + File.separator + "pass.json");
            FileWriter writer = new FileWriter(passJson);
            // Pretty printing only changes whitespace. Gson leaves out null fields by default, so
            // a type object that is never set is absent from the JSON.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            PassbookModel passbookModel = new PassbookModel();
            // Alpha is dropped and each channel is written in decimal; a colour of -1 becomes
            // rgb(255, 255, 255).
            passbookModel.setBackgroundColor("rgb(" + Color.red(passbook.getBackgroundColor()) + ", " + Color.green(passbook.getBackgroundColor()) + ", " + Color.blue(passbook.getBackgroundColor()) + ")");
            passbookModel.setForegroundColor("rgb(" + Color.red(passbook.getForegroundColor()) + ", " + Color.green(passbook.getForegroundColor()) + ", " + Color.blue(passbook.getForegroundColor()) + ")");
            passbookModel.setLabelColor("rgb(" + Color.red(passbook.getLabelColor()) + ", " + Color.green(passbook.getLabelColor()) + ", " + Color.blue(passbook.getLabelColor()) + ")");
            // Empty logo text is turned into null so that Gson leaves the key out. On the done
            // path fieldsValidation has already required the logo text to be non-empty.
            passbookModel.setLogoText(passbook.getLogoText().equals("") ? null : passbook.getLogoText());
            passbookModel.setSerialNumber(passbook.getSerialNumber());
            // Organization name and description are the same fixed strings for every pass.
            passbookModel.setOrganizationName("organization");
            passbookModel.setDescription("description");
            BarcodeModel barcodeModel = new BarcodeModel();
            // The barcode comes from createPassbookFromFields: the typed message with the spinner
            // format, or otherwise the last scan.
            barcodeModel.setFormat(passbook.getBarcode().format);
            barcodeModel.setMessage(passbook.getBarcode().message);
            passbookModel.setBarcode(barcodeModel);
            TypePassModel typePassModel = new TypePassModel();
            List<ItemModel> header = new ArrayList<>(), primary = new ArrayList<>(), secondary = new ArrayList<>(), auxiliary = new ArrayList<>(), back = new ArrayList<>();
            // Exactly one style field of the pass is set, chosen by type. The boarding pass and
            // generic branches use the same field keys; the store card uses some of them.
            switch (type) {
                case 0:
                    header.add(new ItemModel("gate", passbook.getDateTitle(), passbook.getDate()));
                    typePassModel.setHeaderFields(header);
                    primary.add(new ItemModel("depart", passbook.getNameTitle(), passbook.getName()));
                    primary.add(new ItemModel("arrive", passbook.getNameSecondaryTitle(), passbook.getSecondaryName()));
                    typePassModel.setPrimaryFields(primary);
                    secondary.add(new ItemModel("passenger", passbook.getNameTitleSecondary(), passbook.getNameSecondary()));
                    typePassModel.setSecondaryFields(secondary);
                    auxiliary.add(new ItemModel("boardingTime", passbook.getTimeTitle(), passbook.getTime()));
                    auxiliary.add(new ItemModel("flightNumber", passbook.getHallTitle(), passbook.getHall()));
                    auxiliary.add(new ItemModel("class", passbook.getRowTitle(), passbook.getRow()));
                    auxiliary.add(new ItemModel("date", passbook.getSeatTitle(), passbook.getSeat()));
                    typePassModel.setAuxiliaryFields(auxiliary);
                    // Boarding passes put passport, residence and terms first, followed by the
                    // added rows. The other types put the added rows before terms.
                    back.add(new ItemModel("passport", "PASSPORT", etBack1Label.getText().toString()));
                    back.add(new ItemModel("residence", "RESIDENCE", etBack1Value.getText().toString()));
                    back.add(new ItemModel("terms", "TERMS", getString(R.string.terms)));
                    // childs holds positions in llLayout, so each position picks a row, and each
                    // row must hold etBackLabel and etBackValue.
                    for (int child : childs) {
                        LinearLayout view = (LinearLayout) llLayout.getChildAt(child);
                        EditText etBackLabel = (EditText) view.findViewById(R.id.etBackLabel);
                        EditText etBackValue = (EditText) view.findViewById(R.id.etBackValue);
                        back.add(new ItemModel("back_field", etBackLabel.getText().toString(), etBackValue.getText().toString()));
                    }
                    typePassModel.setBackFields(back);
                    // Only the boarding pass sets a transit type; the generic branch builds the
                    // same fields but leaves it unset.
                    typePassModel.setTransitType("PKTransitTypeAir");
                    passbookModel.setBoardingPass(typePassModel);
                    break;
                case 1:
                    header.add(new ItemModel("event_date", passbook.getDateTitle(), passbook.getDate()));
                    typePassModel.setHeaderFields(header);
                    primary.add(new ItemModel("event_name", passbook.getNameTitle(), passbook.getName()));
                    typePassModel.setPrimaryFields(primary);
                    // For event tickets, createPassbookFromFields fills nameTitleSecondary from
                    // etNameSecondaryTitle, so this label comes from that field.
                    secondary.add(new ItemModel("event-location", passbook.getNameTitleSecondary(), passbook.getNameSecondary()));
                    typePassModel.setSecondaryFields(secondary);
                    auxiliary.add(new ItemModel("event_time", passbook.getTimeTitle(), passbook.getTime()));
                    auxiliary.add(new ItemModel("hall", passbook.getHallTitle(), passbook.getHall()));
                    auxiliary.add(new ItemModel("row", passbook.getRowTitle(), passbook.getRow()));
                    auxiliary.add(new ItemModel("seat", passbook.getSeatTitle(), passbook.getSeat()));
                    typePassModel.setAuxiliaryFields(auxiliary);
                    for (int child : childs) {
                        LinearLayout view = (LinearLayout) llLayout.getChildAt(child);
                        EditText etBackLabel = (EditText) view.findViewById(R.id.etBackLabel);
                        EditText etBackValue = (EditText) view.findViewById(R.id.etBackValue);
                        back.add(new ItemModel("back_field", etBackLabel.getText().toString(), etBackValue.getText().toString()));
                    }
                    back.add(new ItemModel("terms", "TERMS", getString(R.string.terms)));
                    typePassModel.setBackFields(back);
                    passbookModel.setEventTicket(typePassModel);
                    // ivThumbnail is used without a null test here, so the event ticket layout
                    // must hold it.
                    if (ivThumbnail.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.no_image_available).getConstantState()) {
                        bitmap = ((BitmapDrawable) ivThumbnail.getDrawable()).getBitmap();
                        out = new FileOutputStream(filePath + File.separator + "thumbnail@3x.png");
                        // Like the logo, each size is scaled from the original. A 540 by 270
                        // thumbnail yields 540 by 270, 360 by 180 and 180 by 90.
                        bitmapScaled = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * 270) / bitmap.getHeight(), 270, true);
                        bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        out = new FileOutputStream(filePath + File.separator + "thumbnail@2x.png");
                        bitmapScaled = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * 180) / bitmap.getHeight(), 180, true);
                        bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        out = new FileOutputStream(filePath + File.separator + "thumbnail.png");
                        bitmapScaled = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * 90) / bitmap.getHeight(), 90, true);
                        bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    }
                    break;
                case 2:
                    // A coupon has no header or secondary fields; only the name pair and the time
                    // pair are read.
                    primary.add(new ItemModel("offer", passbook.getNameTitle(), passbook.getName()));
                    typePassModel.setPrimaryFields(primary);
                    // The expiry item takes its label and value from the time fields.
                    auxiliary.add(new ItemModel("expires", passbook.getTimeTitle(), passbook.getTime()));
                    typePassModel.setAuxiliaryFields(auxiliary);
                    for (int child : childs) {
                        LinearLayout view = (LinearLayout) llLayout.getChildAt(child);
                        EditText etBackLabel = (EditText) view.findViewById(R.id.etBackLabel);
                        EditText etBackValue = (EditText) view.findViewById(R.id.etBackValue);
                        back.add(new ItemModel("back_field", etBackLabel.getText().toString(), etBackValue.getText().toString()));
                    }
                    back.add(new ItemModel("terms", "TERMS", getString(R.string.terms)));
                    typePassModel.setBackFields(back);
                    passbookModel.setCoupon(typePassModel);
                    break;
                case 3:
                    // Only what the store-card form sets: one primary and two auxiliary fields.
                    header.add(new ItemModel("topBalance", passbook.getDateTitle(), passbook.getDate()));
                    typePassModel.setHeaderFields(header);
                    primary.add(new ItemModel("depart", passbook.getNameTitle(), passbook.getName()));
                    typePassModel.setPrimaryFields(primary);
                    // The store card's second auxiliary item comes from the hall pair, which
                    // createPassbookFromFields fills for this type.
                    auxiliary.add(new ItemModel("boardingTime", passbook.getTimeTitle(), passbook.getTime()));
                    auxiliary.add(new ItemModel("flightNumber", passbook.getHallTitle(), passbook.getHall()));
                    typePassModel.setAuxiliaryFields(auxiliary);
                    for (int child : childs) {
                        LinearLayout view = (LinearLayout) llLayout.getChildAt(child);
                        EditText etBackLabel = (EditText) view.findViewById(R.id.etBackLabel);
                        EditText etBackValue = (EditText) view.findViewById(R.id.etBackValue);
                        back.add(new ItemModel("back_field", etBackLabel.getText().toString(), etBackValue.getText().toString()));
                    }
                    back.add(new ItemModel("terms", "TERMS", getString(R.string.terms)));
                    typePassModel.setBackFields(back);
                    passbookModel.setStoreCard(typePassModel);
                    break;
                case 4:
                    // For the generic type, createPassbookFromFields sets only the time, hall and
                    // name pairs plus nameSecondary and nameTitleSecondary. The other values read
                    // here keep whatever a fresh FilePassModel holds.
                    header.add(new ItemModel("gate", passbook.getDateTitle(), passbook.getDate()));
                    typePassModel.setHeaderFields(header);
                    primary.add(new ItemModel("depart", passbook.getNameTitle(), passbook.getName()));
                    primary.add(new ItemModel("arrive", passbook.getNameSecondaryTitle(), passbook.getSecondaryName()));
                    typePassModel.setPrimaryFields(primary);
                    secondary.add(new ItemModel("passenger", passbook.getNameTitleSecondary(), passbook.getNameSecondary()));
                    typePassModel.setSecondaryFields(secondary);
                    auxiliary.add(new ItemModel("boardingTime", passbook.getTimeTitle(), passbook.getTime()));
                    auxiliary.add(new ItemModel("flightNumber", passbook.getHallTitle(), passbook.getHall()));
                    auxiliary.add(new ItemModel("class", passbook.getRowTitle(), passbook.getRow()));
                    auxiliary.add(new ItemModel("date", passbook.getSeatTitle(), passbook.getSeat()));
                    typePassModel.setAuxiliaryFields(auxiliary);
                    for (int child : childs) {
                        LinearLayout view = (LinearLayout) llLayout.getChildAt(child);
                        EditText etBackLabel = (EditText) view.findViewById(R.id.etBackLabel);
                        EditText etBackValue = (EditText) view.findViewById(R.id.etBackValue);
                        back.add(new ItemModel("back_field", etBackLabel.getText().toString(), etBackValue.getText().toString()));
                    }
                    back.add(new ItemModel("terms", "TERMS", getString(R.string.terms)));
                    typePassModel.setBackFields(back);
                    passbookModel.setGeneric(typePassModel);
                    break;
            }
            // Format version and both identifiers are constant values written for every pass.
            passbookModel.setFormatVersion(1);
            passbookModel.setPassTypeIdentifier("PASS_TYPE_IDENTIFIER");
            passbookModel.setTeamIdentifier("TEAM_IDENTIFIER");
            // The whole model is written in one append; any failure here jumps to the catch below
            // and the method returns false.
            String json = gson.toJson(passbookModel);
            writer.append(json);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The toast reports the failure to the user, and returning false keeps the screen
            // open.
            Toast.makeText(getApplicationContext(), "The passbook could not be saved", Toast.LENGTH_SHORT).show();
            return false;
        }
        // pass.json is added last, after the three thumbnail entries when the type has them.
        List<String> files = new ArrayList<>();
        // Icon and logo names are listed whether or not they were written; the existence test
        // below skips any that were not.
        files.add(filePath + File.separator + "icon@3x.png");
        files.add(filePath + File.separator + "icon@2x.png");
        files.add(filePath + File.separator + "icon.png");
        files.add(filePath + File.separator + "logo@3x.png");
        files.add(filePath + File.separator + "logo@2x.png");
        files.add(filePath + File.separator + "logo.png");
        // Only event tickets write thumbnails, so only they list them.
        if (type == 1) {
            files.add(filePath + File.separator + "thumbnail@3x.png");
            files.add(filePath + File.separator + "thumbnail@2x.png");
            files.add(filePath + File.separator + "thumbnail.png");
        }
        files.add(filePath + File.separator + "pass.json");
        // manifest.json sits beside pass.json in the same folder and is written after it, because
        // it hashes pass.json.
        String manifestPath = filePath + File.separator + "manifest.json";
        File manifestJson = new File(manifestPath);
        try {
            JSONObject jsonObject = new JSONObject();
            // An icon, logo or thumbnail still showing the placeholder is never written, so only
            // the files that were written are listed.
            for (String path : files) {
                File file = new File(path);
                // The key is the bare file name and the value is the lowercase hex SHA-1 from
                // sha1, for example "icon.png" mapped to a 40-character string.
                if (file.exists()) jsonObject.put(file.getName(), sha1(file));
            }
            // JSONObject.toString writes compact JSON with no added whitespace.
            String manJson = jsonObject.toString();
            FileWriter manifestWriter = new FileWriter(manifestJson);
            manifestWriter.append(manJson);
            manifestWriter.flush();
            manifestWriter.close();
        } catch (IOException | NoSuchAlgorithmException | JSONException e1) {
            e1.printStackTrace();
        }
        String signaturePath = filePath + File.separator + "signature";
        try {
            // The signature is made over the manifest file only, and a failure is logged without
            // changing the result.
            PKCS7Signer.generateSignature(getApplicationContext(), manifestPath, signaturePath);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        files.add(filePath + File.separator + "manifest.json");
        files.add(filePath + File.separator + "signature");
        return true;
    }

    /**
     * Streams the file through a SHA-1 digest in 1024-byte chunks and returns the 20-byte result
     * as 40 lowercase hex characters. A read failure is only logged, and the hash then covers the
     * bytes read so far.
     */
    public static String sha1(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            final byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sha1 = null;
        Formatter formatter = new Formatter();
        try {
            byte[] bytes = digest.digest();
            for (byte b : bytes) {
                // %02x pads each byte to two digits, so a byte of 10 becomes 0a, and a negative
                // byte such as -1 prints as ff.
                formatter.format("%02x", b);
            }
            sha1 = formatter.toString();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return sha1;
    }

    /**
     * Copies the current form into a fresh FilePassModel, taking for each type only the fields its
     * layout is read for. The serial number is the logo text without spaces followed by a random
     * number from 10000 to 99998, since nextInt(89999) yields 0 to 89998. For logo text "My Club"
     * and a draw of 5, the serial is MyClub10005.
     */
    private void createPassbookFromFields() {
        passbook = new FilePassModel();
        Random r = new Random();
        passbook.setSerialNumber(etLogoText.getText().toString().replace(" ", "") + (r.nextInt(89999) + 10000));
        switch (type) {
            case 0:
                passbook.setType("boardingPass");
                passbook.setDate(etDate.getText().toString());
                passbook.setDateTitle(etDateTitle.getText().toString());
                passbook.setTime(etTime.getText().toString());
                passbook.setTimeTitle(etTimeTitle.getText().toString());
                passbook.setHall(etHall.getText().toString());
                passbook.setHallTitle(etHallTitle.getText().toString());
                passbook.setRow(etRow.getText().toString());
                passbook.setRowTitle(etRowTitle.getText().toString());
                passbook.setSeat(etSeat.getText().toString());
                passbook.setSeatTitle(etSeatTitle.getText().toString());
                passbook.setName(etName.getText().toString());
                passbook.setNameTitle(etNameTitle.getText().toString());
                passbook.setSecondaryName(etSecondaryName.getText().toString());
                passbook.setNameSecondaryTitle(etNameSecondaryTitle.getText().toString());
                passbook.setNameSecondary(etNameSecondary.getText().toString());
                passbook.setNameTitleSecondary(etNameTitleSecondary.getText().toString());
                // A typed barcode wins and takes its format from sClass. Otherwise the last scan
                // is used, which must exist or barcodeFormat.toString throws; fieldsValidation
                // checks for it through the ivQRcode image.
                if (!etBarcode.getText().toString().equals(""))
                    passbook.setBarcode(new Barcode(etBarcode.getText().toString(), sClass.getSelectedItem().toString(), null, null));
                else
                    passbook.setBarcode(new Barcode(QRActivity.barcodeMessage, QRActivity.barcodeFormat.toString(), null, null));
                break;
            case 1:
                passbook.setType("eventTicket");
                passbook.setDate(etDate.getText().toString());
                passbook.setDateTitle(etDateTitle.getText().toString());
                passbook.setTime(etTime.getText().toString());
                passbook.setTimeTitle(etTimeTitle.getText().toString());
                passbook.setHall(etHall.getText().toString());
                passbook.setHallTitle(etHallTitle.getText().toString());
                passbook.setRow(etRow.getText().toString());
                passbook.setRowTitle(etRowTitle.getText().toString());
                passbook.setSeat(etSeat.getText().toString());
                passbook.setSeatTitle(etSeatTitle.getText().toString());
                passbook.setName(etName.getText().toString());
                passbook.setNameTitle(etNameTitle.getText().toString());
                passbook.setNameSecondary(etNameSecondary.getText().toString());
                // Here the secondary title comes from etNameSecondaryTitle, while the generic
                // branch reads etNameTitleSecondary for the same setter.
                passbook.setNameTitleSecondary(etNameSecondaryTitle.getText().toString());
                if (!etBarcode.getText().toString().equals(""))
                    passbook.setBarcode(new Barcode(etBarcode.getText().toString(), sClass.getSelectedItem().toString(), null, null));
                else
                    passbook.setBarcode(new Barcode(QRActivity.barcodeMessage, QRActivity.barcodeFormat.toString(), null, null));
                break;
            case 2:
                passbook.setType("coupon");
                passbook.setTime(etTime.getText().toString());
                passbook.setTimeTitle(etTimeTitle.getText().toString());
                passbook.setName(etName.getText().toString());
                passbook.setNameTitle(etNameTitle.getText().toString());
                if (!etBarcode.getText().toString().equals(""))
                    passbook.setBarcode(new Barcode(etBarcode.getText().toString(), sClass.getSelectedItem().toString(), null, null));
                else
                    passbook.setBarcode(new Barcode(QRActivity.barcodeMessage, QRActivity.barcodeFormat.toString(), null, null));
                break;
            case 3:
                passbook.setType("storeCard");
                passbook.setDate(etDate.getText().toString());
                passbook.setDateTitle(etDateTitle.getText().toString());
                passbook.setTime(etTime.getText().toString());
                passbook.setTimeTitle(etTimeTitle.getText().toString());
                passbook.setHall(etHall.getText().toString());
                passbook.setHallTitle(etHallTitle.getText().toString());
                passbook.setName(etName.getText().toString());
                passbook.setNameTitle(etNameTitle.getText().toString());
                if (!etBarcode.getText().toString().equals(""))
                    passbook.setBarcode(new Barcode(etBarcode.getText().toString(), sClass.getSelectedItem().toString(), null, null));
                else
                    passbook.setBarcode(new Barcode(QRActivity.barcodeMessage, QRActivity.barcodeFormat.toString(), null, null));
                break;
            case 4:
                passbook.setType("generic");
                passbook.setTime(etTime.getText().toString());
                passbook.setTimeTitle(etTimeTitle.getText().toString());
                passbook.setHall(etHall.getText().toString());
                passbook.setHallTitle(etHallTitle.getText().toString());
                passbook.setName(etName.getText().toString());
                passbook.setNameTitle(etNameTitle.getText().toString());
                passbook.setNameSecondary(etNameSecondary.getText().toString());
                passbook.setNameTitleSecondary(etNameTitleSecondary.getText().toString());
                if (!etBarcode.getText().toString().equals(""))
                    passbook.setBarcode(new Barcode(etBarcode.getText().toString(), sClass.getSelectedItem().toString(), null, null));
                else
                    passbook.setBarcode(new Barcode(QRActivity.barcodeMessage, QRActivity.barcodeFormat.toString(), null, null));
                break;
        }
        // Colours are copied as raw ints; savePassbook turns them into rgb strings, and a colour
        // never picked stays -1.
        passbook.setBackgroundColor(colors[0]);
        passbook.setForegroundColor(colors[1]);
        passbook.setLabelColor(colors[2]);
        passbook.setLogoText(etLogoText.getText().toString());
    }

    /**
     * Swaps in the layout for the checked radio button and sets type. It has to run while the
     * first-step layout is current, since it reads rgType from it. If no case matches, both the
     * content view and type stay as they were.
     */
    private void selectType() {
        switch (rgType.getCheckedRadioButtonId()) {
            case R.id.rbBoarding:
                setContentView(R.layout.create_boarding_pass);
                type = 0;
                break;
            case R.id.rbEvent:
                setContentView(R.layout.create_event_ticket);
                type = 1;
                break;
            case R.id.rbCoupon:
                setContentView(R.layout.create_coupon);
                type = 2;
                break;
            case R.id.rbStore:
                setContentView(R.layout.create_store_card);
                type = 3;
                break;
            case R.id.rbGeneric:
                setContentView(R.layout.create_generic);
                type = 4;
                break;
        }
    }

    @Override
    protected void onResume() {
        // Runs each time the activity comes back, which is how a scan made in QRActivity shows up
        // on the barcode image.
        setQRcode();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Each image case sets image before opening the picker, because onActivityResult reads it
        // to choose the target view.
        switch (v.getId()) {
            case R.id.ivLogo:
                image = 1;
                pickImage();
                break;
            case R.id.ivIcon:
                image = 2;
                pickImage();
                break;
            case R.id.ivThumbnail:
                image = 3;
                pickImage();
                break;
            case R.id.bCircleColor:
                showPickerDialog(v);
                break;
            case R.id.bPrimaryText:
                showPickerDialog(v);
                break;
            case R.id.bSecondaryText:
                showPickerDialog(v);
                break;
            case R.id.ivQRcode:
                // Runtime permissions start at API 23. Older versions grant the camera at install,
                // so they go straight to the scanner.
                if (Build.VERSION.SDK_INT >= 23) {
                    permissionCheck();
                } else {
                    Intent intent = new Intent(CreateActivity.this, QRActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.ibAdd:
                addBackField();
                break;
        }
    }

    /**
     * Inserts a new row two places before the end of llLayout, so the last two children stay last,
     * and records that position in childs. With 5 children the row goes in at 3 and 3 is stored;
     * the old children at 3 and 4 move to 4 and 5. Earlier rows sit before the insertion point and
     * keep their positions, and llLayout needs at least two children.
     */
    private void addBackField() {
        int count = llLayout.getChildCount();
        final LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.item_back, null);
        ImageView ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row must be the delete icon's direct parent. Its position has to be read
                // before removeView, after which indexOfChild would return -1.
                int index = llLayout.indexOfChild((LinearLayout) view.getParent());
                // Integer.valueOf makes this remove by value rather than by list position, so the
                // entry equal to the row's position is dropped.
                childs.remove(Integer.valueOf(index));
                // The rows below the removed one move up one place.
                for (int i = 0; i < childs.size(); i++) {
                    // Deleting the row at 4 from [3, 4, 5] first drops 4, then turns 5 into 4,
                    // leaving [3, 4].
                    if (childs.get(i) > index) childs.set(i, childs.get(i) - 1);
                }
                llLayout.removeView((LinearLayout) view.getParent());
            }
        });
        // The row is inflated with no parent, so addView gives it llLayout's default layout
        // parameters.
        llLayout.addView(view, count - 2);
        childs.add(count - 2);
    }
}
