/*
 * Builds one pass model from an unpacked pass folder. The constructor lists the folder once: it
 * decodes the images by size preference, collects each language folder's pass.strings into a
 * table, and parses pass.json. It then reads the metadata and the first entries of each field
 * group from that JSON, and swaps any value or label for its translation when the chosen language
 * table has it. The results sit in plain fields behind getters and setters. A second constructor
 * builds a bare model from a name, a background and a barcode. Instances cross Android components
 * as a Parcelable, and equality rests on the serial number alone.
 */
package com.selreren.pkpass.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selreren.pkpass.utils.helper.DirectoryHelper;
import com.selreren.pkpass.utils.helper.PassbookHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed pass. Every field left unfilled by the constructor stays null, 0 or its
 * declared default, and callers must expect that for any getter.
 */
public class FilePassModel implements Parcelable {

    /**
     * No constructor sets these three flags from the pass. They change only through their setters
     * and survive a parcel round trip as one byte each.
     */
    private boolean saved;
    private boolean notificationLocation;
    private boolean notificationTime;

    /**
     * Set to the first entry of pkpass_types that pass.json has as a top-level key. It stays null
     * when none matches or the pass could not be read.
     */
    private String type;
    /**
     * The order is the lookup order. A pass.json holding two of these keys takes its fields from
     * whichever comes first here.
     */
    private String[] pkpass_types = {"boardingPass", "coupon", "eventTicket", "generic", "storeCard"};

    private File file;

    private JSONObject pass;
    private String[] fields = {"headerFields", "primaryFields", "secondaryFields", "auxiliaryFields"};
    /**
     * Language code whose table in translations is applied. It stays null when no strings were
     * found, and then no field is translated.
     */
    private String language;
    /**
     * Outer key is the language folder name up to its first dot, for example "de" from "de.lproj".
     * Inner map goes from a source string in pass.json to its translated text.
     */
    private HashMap<String, HashMap<String, String>> translations = new HashMap<>();

    private String serialNumber;
    private String logoText;
    private String date;
    private String dateTitle;
    private String currency;
    private String name;
    private String nameTitle;
    private String nameSecondary;
    private String nameTitleSecondary;
    private String secondaryName;
    private String nameSecondaryTitle;
    private String time;
    private String timeTitle;
    private String hall;
    private String hallTitle;
    private String row;
    private String rowTitle;
    private String seat;
    private String seatTitle;
    private String organizationName;
    private String description;
    private String backEvent;
    private String backEventTitle;
    private String backDescription;
    private String backDescriptionTitle;
    private String backNotification;
    private String backNotificationTitle;
    private Bitmap icon;
    private Bitmap logo;
    private Bitmap thumbnail;
    private Bitmap strip;
    private Bitmap footer;
    private Bitmap background;
    /**
     * Milliseconds since the epoch. It stays 0 when pass.json has no relevantDate or neither date
     * pattern could parse it.
     */
    private long relevantDate;

    /**
     * Holds only the first entry of the pass's locations array, and stays null when that array is
     * missing or empty.
     */
    private Location locations;
    private Barcode barcode;
    /**
     * These defaults are kept for any colour key that pass.json lacks.
     */
    private int backgroundColor = Color.WHITE;
    private int labelColor = Color.GRAY;
    private int foregroundColor = Color.GRAY;

    public String getType(){
        return this.type;
    }

    public FilePassModel() {}

    /**
     * Reads everything from the folder in one pass. No exception for bad content leaves this
     * constructor through the JSON steps: parse errors are printed and parsing stops or skips, so
     * a partly filled model is a normal result.
     */
    @SuppressLint("SimpleDateFormat")
    public FilePassModel(File file){

        this.file = file;

        JSONObject pass = null;
        // listFiles returns null when the path is not a directory or cannot be read. Then nothing
        // below runs and every field keeps its default.
        File[] files = file.listFiles();

        if(files != null && files.length > 0){
            for(File f : files){
                if(f.getName().equalsIgnoreCase("icon@3x.png"))
                    this.icon = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("icon@2x.png") && this.icon == null)
                    this.icon = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("icon.png") && this.icon == null)
                    this.icon = BitmapFactory.decodeFile(f.getAbsolutePath());

                // Same size preference as the icon, applied to the logo files.
                if(f.getName().equalsIgnoreCase("logo@3x.png"))
                    this.logo = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("logo@2x.png") && this.logo == null)
                    this.logo = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("logo.png") && this.logo == null)
                    this.logo = BitmapFactory.decodeFile(f.getAbsolutePath());

                // Same size preference, applied to the thumbnail files.
                if(f.getName().equalsIgnoreCase("thumbnail@3x.png"))
                    this.thumbnail = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("thumbnail@2x.png") && this.thumbnail == null)
                    this.thumbnail = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("thumbnail.png") && this.thumbnail == null)
                    this.thumbnail = BitmapFactory.decodeFile(f.getAbsolutePath());

                // Same size preference, applied to the strip files.
                if(f.getName().equalsIgnoreCase("strip@3x.png"))
                    this.strip = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("strip@2x.png") && this.strip == null)
                    this.strip = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("strip.png") && this.strip == null)
                    this.strip = BitmapFactory.decodeFile(f.getAbsolutePath());

                // Same size preference, applied to the footer files.
                if(f.getName().equalsIgnoreCase("footer@3x.png"))
                    this.footer = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("footer@2x.png") && this.footer == null)
                    this.footer = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("footer.png") && this.footer == null)
                    this.footer = BitmapFactory.decodeFile(f.getAbsolutePath());

                // Only names that are none of the background images reach the language folder and
                // pass.json checks. Both are chained onto this else-if.
                if(f.getName().equalsIgnoreCase("background@3x.png"))
                    this.background = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("background@2x.png") && this.background == null)
                    this.background = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().equalsIgnoreCase("background.png") && this.background == null)
                    this.background = BitmapFactory.decodeFile(f.getAbsolutePath());
                else if(f.getName().contains("lproj")){
                    // The language folder's pass.strings is read, wherever it is listed. A folder
                    // without one, or a plain file, adds no translation.
                    File strings = new File(f, "pass.strings");
                    // A language folder without pass.strings adds no entry to translations, so it
                    // can never be picked as the language.
                    if(strings.isFile()){
                        String string = DirectoryHelper.readAllText(strings);
                        // Line breaks are removed so that each entry, ended by a semicolon,
                        // becomes one piece after the split, even when it spans several lines.
                        string = string.replaceAll("\n", "");
                        // String.split drops trailing empty pieces, so a final semicolon at the
                        // very end adds no extra entry.
                        String[] keyValues = string.split(";");
                        HashMap<String, String> translation = new HashMap<>();
                        // Each piece is handled alone. A bad piece is printed and skipped without
                        // losing the others.
                        for(int i = 0; i < keyValues.length; i++){
                            try {
                                // strip the outer quotes, then split the "key" = "value" pair
                                Pattern pattern = Pattern.compile("[^\"].*[^\"]");
                                // The greedy pattern runs from the first non-quote character to
                                // the last one. For "Gate" = "Tor" the match is Gate" = "Tor,
                                // which the split below turns into Gate and Tor.
                                Matcher matcher = pattern.matcher(keyValues[i]);
                                if(matcher.find()){
                                    keyValues[i] = matcher.group(0);
                                }
                                // A piece without the exact quote-space-equals-space-quote
                                // separator, such as leftover whitespace after the last semicolon,
                                // yields one part. parts[1] then throws and the catch skips it.
                                String[] parts = keyValues[i].split("\" = \"");
                                // A key repeated within one file keeps its last value.
                                translation.put(parts[0], parts[1]);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                        try {
                            // Two folders whose names share the same prefix before the first dot
                            // map to the same key, and the one listed later replaces the earlier
                            // table.
                            String key = f.getName().split("\\.")[0];
                            this.translations.put(key, translation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                else if(f.getName().equalsIgnoreCase("pass.json")){
                    try {
                        // If pass.json fails to parse, pass stays null. The images and
                        // translations read so far are kept, but all metadata below is skipped.
                        pass = new JSONObject(DirectoryHelper.readAllText(f));
                        this.pass = pass;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            // One catch covers all metadata. A missing required key (a getString on an absent
            // "value", for instance) stops parsing at that point. Every field after it stays null.
            try {
                // pass is the local copy, which is null until pass.json has been read. It is only
                // read here, after the loop, so the file order inside the folder does not matter
                // for the metadata.
                if(pass != null){
                    if(pass.has("serialNumber"))
                        this.serialNumber = pass.getString("serialNumber");

                    if(pass.has("backgroundColor")) {
                        // Each colour is replaced only when its key exists. Otherwise the default
                        // from the field declaration stays.
                        this.backgroundColor = PassbookHelper.parseColor(pass.getString("backgroundColor"));
                    }

                    if(pass.has("labelColor")) {
                        this.labelColor = PassbookHelper.parseColor(pass.getString("labelColor"));
                    }

                    if(pass.has("foregroundColor")) {
                        this.foregroundColor = PassbookHelper.parseColor(pass.getString("foregroundColor"));
                    }

                    if(pass.has("relevantDate")) {
                        // Tried first with seconds, then again without them. Z takes an offset
                        // written like +0100, so +01:00 and the UTC designator Z are first
                        // brought to that form.
                        String relevant = pass.getString("relevantDate").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
                        // This pattern needs seconds. A value with only hours and minutes fails
                        // here and falls through to the shorter pattern in the catch.
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        try {
                            Date date = format.parse(relevant);
                            // getTime gives milliseconds since the epoch. The offset parsed by Z
                            // has already been applied, so the stored value does not depend on the
                            // device time zone.
                            this.relevantDate = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
                            try {
                                Date date = format.parse(relevant);
                                this.relevantDate = date.getTime();
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    if(pass.has("logoText")) {
                        this.logoText = pass.getString("logoText");
                    }

                    if(pass.has("barcode")){
                        // Each of the four barcode keys is optional and passed as null when
                        // absent. A barcode object with none of them still creates a Barcode.
                        JSONObject barcodeJson = pass.getJSONObject("barcode");
                        this.barcode = new Barcode(
                                barcodeJson.has("message") ? barcodeJson.getString("message") : null,
                                barcodeJson.has("format") ? barcodeJson.getString("format") : null,
                                barcodeJson.has("altText") ? barcodeJson.getString("altText") : null,
                                barcodeJson.has("messageEncoding") ? barcodeJson.getString("messageEncoding") : null
                        );
                    }

                    if(pass.has("locations") && pass.getJSONArray("locations").length() > 0){
                        JSONArray locations = pass.getJSONArray("locations");
                        this.locations = new Location();
                        // Only the first location is used. getString returns the text form of a
                        // numeric value, which Float.parseFloat then reads. The relevant text is
                        // optional and stays null when missing.
                        this.locations.setLatitude(Float.parseFloat(locations.getJSONObject(0).getString("latitude")));
                        this.locations.setLongitude(Float.parseFloat(locations.getJSONObject(0).getString("longitude")));
                        this.locations.setRelevantText(locations.getJSONObject(0).optString("relevantText", null));
                    }

                    JSONObject typeJson = null;
                    // Stops at the first type key that yields an object. If that key holds
                    // something other than an object, the exception is printed and the next type
                    // name is tried.
                    for(String t : this.pkpass_types){
                        if(pass.has(t)){
                            try {
                                // The type object is rebuilt from its text, so typeJson is a
                                // separate object from the one inside pass.
                                typeJson = new JSONObject(pass.getJSONObject(t).toString());
                                this.type = t;
                                break;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Without a recognised type, no field group is read and language stays null.
                    // organizationName and description below are still read, but they are not
                    // translated.
                    if(typeJson != null){

                        // Picks the language table. The device language is used if a folder
                        // matches it, else "en", else whichever key the HashMap yields first, in
                        // an order HashMap does not define. With folders de and en on a French
                        // device, "en" is chosen.
                        if(this.translations != null && this.translations.size() > 0){
                            // Locale.getLanguage returns the bare language code, such as "de",
                            // which matches the folder prefix stored as the translations key.
                            language = Locale.getDefault().getLanguage();
                            if(language != null && !this.translations.containsKey(language)){
                                if(this.translations.containsKey("en")){
                                    language = "en";
                                }else{
                                    Set<String> keys = translations.keySet();
                                    Iterator<String> iterator = keys.iterator();
                                    // Only reached when translations is non-empty, so the iterator
                                    // has a key and language always ends up naming a stored table.
                                    if(iterator.hasNext()){
                                        language = iterator.next();
                                    }
                                }
                            }
                        }

                        if(typeJson.has("headerFields")){
                            JSONArray list = typeJson.getJSONArray("headerFields");
                            if(list.length() > 0){
                                // Only the first header entry is used. Its value is required, and
                                // a missing one throws and stops all later parsing. The label is
                                // optional and stays null.
                                date = list.getJSONObject(0).getString("value");
                                dateTitle = list.getJSONObject(0).optString("label", null);
                            }
                            if(language != null){
                                // The source strings themselves are the lookup keys. A null date
                                // or title is left alone, since the parser never stores a null
                                // key.
                                if(translations.get(language).containsKey(date)){
                                    date = translations.get(language).get(date);
                                }
                                if(translations.get(language).containsKey(dateTitle)){
                                    dateTitle = translations.get(language).get(dateTitle);
                                }
                            }
                        }

                        if(typeJson.has("primaryFields")){
                            JSONArray list = typeJson.getJSONArray("primaryFields");
                            if(list.length() >= 1){
                                // The first primary entry fills name and nameTitle. The second
                                // entry, when present, fills secondaryName and nameSecondaryTitle.
                                name = list.getJSONObject(0).getString("value");
                                nameTitle = list.getJSONObject(0).optString("label", null);
                                try {
                                    // currencyCode is optional. Its local catch keeps a missing
                                    // code from stopping the parse, and currency then stays null.
                                    currency = list.getJSONObject(0).getString("currencyCode");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if(list.length() >= 2){
                                // A second entry without a value throws here and ends parsing for
                                // every later field group.
                                secondaryName = list.getJSONObject(1).getString("value");
                                nameSecondaryTitle = list.getJSONObject(1).optString("label", null);
                            }
                            if(language != null){
                                // Each of the four primary strings is translated separately. Any
                                // of them that has no entry in the table keeps its original text.
                                if(translations.get(language).containsKey(name)){
                                    name = translations.get(language).get(name);
                                }
                                if(translations.get(language).containsKey(nameTitle)){
                                    nameTitle = translations.get(language).get(nameTitle);
                                }
                                if(translations.get(language).containsKey(secondaryName)){
                                    secondaryName = translations.get(language).get(secondaryName);
                                }
                                if(translations.get(language).containsKey(nameSecondaryTitle)){
                                    nameSecondaryTitle = translations.get(language).get(nameSecondaryTitle);
                                }
                            }
                        }

                        if(typeJson.has("secondaryFields")){
                            JSONArray list = typeJson.getJSONArray("secondaryFields");
                            if(list.length() > 0){
                                nameSecondary = list.getJSONObject(0).getString("value");
                                nameTitleSecondary = list.getJSONObject(0).optString("label", null);
                            }
                            if(language != null){
                                // Only the first secondary entry is used. Both its value and label
                                // go through the same table lookup.
                                if(translations.get(language).containsKey(nameSecondary)){
                                    nameSecondary = translations.get(language).get(nameSecondary);
                                }
                                if(translations.get(language).containsKey(nameTitleSecondary)){
                                    nameTitleSecondary = translations.get(language).get(nameTitleSecondary);
                                }
                            }
                        }

                        // Entries 0 to 3 are read, as many as the list has. With two entries, for
                        // example, time and hall are set, while row and seat stay null.
                        try {
                            // Its own catch means a missing value in any auxiliary entry skips the
                            // rest of that group, but parsing still goes on with backFields.
                            if(typeJson.has("auxiliaryFields")){
                                JSONArray list = typeJson.getJSONArray("auxiliaryFields");
                                if(list.length() > 0){
                                    time = list.getJSONObject(0).getString("value");
                                    timeTitle = list.getJSONObject(0).optString("label", null);
                                }
                                if(list.length() > 1){
                                    hall = list.getJSONObject(1).getString("value");
                                    hallTitle = list.getJSONObject(1).optString("label", null);
                                }
                                if(list.length() > 2){
                                    row = list.getJSONObject(2).getString("value");
                                    rowTitle = list.getJSONObject(2).optString("label", null);
                                }
                                if(list.length() > 3){
                                    seat = list.getJSONObject(3).getString("value");
                                    seatTitle = list.getJSONObject(3).optString("label", null);
                                }
                                if(language != null){
                                    // Slots not filled above are null and are left as they are.
                                    if(translations.get(language).containsKey(time)){
                                        time = translations.get(language).get(time);
                                    }
                                    if(translations.get(language).containsKey(timeTitle)){
                                        timeTitle = translations.get(language).get(timeTitle);
                                    }
                                    if(translations.get(language).containsKey(hall)){
                                        hall = translations.get(language).get(hall);
                                    }
                                    if(translations.get(language).containsKey(hallTitle)){
                                        hallTitle = translations.get(language).get(hallTitle);
                                    }
                                    if(translations.get(language).containsKey(row)){
                                        row = translations.get(language).get(row);
                                    }
                                    if(translations.get(language).containsKey(rowTitle)){
                                        rowTitle = translations.get(language).get(rowTitle);
                                    }
                                    if(translations.get(language).containsKey(seat)){
                                        seat = translations.get(language).get(seat);
                                    }
                                    if(translations.get(language).containsKey(seatTitle)){
                                        seatTitle = translations.get(language).get(seatTitle);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Entries 0 to 2 are read, as many as the list has. This group has no
                        // local catch.
                        if(typeJson.has("backFields")){
                            // A back entry missing its value throws JSONException to the outer
                            // catch. That also skips organizationName, description and the name
                            // fallback.
                            JSONArray list = typeJson.getJSONArray("backFields");
                            if(list.length() > 0){
                                backEvent = list.getJSONObject(0).getString("value");
                                backEventTitle = list.getJSONObject(0).optString("label", null);
                            }
                            if(list.length() > 1){
                                backDescription = list.getJSONObject(1).getString("value");
                                backDescriptionTitle = list.getJSONObject(1).optString("label", null);
                            }
                            if(list.length() > 2){
                                backNotification = list.getJSONObject(2).getString("value");
                                backNotificationTitle = list.getJSONObject(2).optString("label", null);
                            }
                            if(language != null){
                                // Each back string, value or label, is replaced only when the
                                // chosen table has that exact text as a key.
                                if(translations.get(language).containsKey(backEvent)){
                                    backEvent = translations.get(language).get(backEvent);
                                }
                                if(translations.get(language).containsKey(backEventTitle)){
                                    backEventTitle = translations.get(language).get(backEventTitle);
                                }
                                if(translations.get(language).containsKey(backDescription)){
                                    backDescription = translations.get(language).get(backDescription);
                                }
                                if(translations.get(language).containsKey(backDescriptionTitle)){
                                    backDescriptionTitle = translations.get(language).get(backDescriptionTitle);
                                }
                                if(translations.get(language).containsKey(backNotification)){
                                    backNotification = translations.get(language).get(backNotification);
                                }
                                if(translations.get(language).containsKey(backNotificationTitle)){
                                    backNotificationTitle = translations.get(language).get(backNotificationTitle);
                                }
                            }
                        }
                    }

                    // Read whatever type was found. It is translated only when a language was
                    // chosen, which needs both strings and a recognised type.
                    if (pass.has("organizationName")) {
                        this.organizationName = pass.getString("organizationName");
                        if (language != null) {
                            if (this.translations.get(language).containsKey(organizationName)) {
                                this.organizationName = this.translations.get(language).get(organizationName);
                            }
                        }
                    }

                    // Same as organizationName. The description may later also stand in for the
                    // name.
                    if (pass.has("description")) {
                        this.description = pass.getString("description");
                        if (language != null) {
                            if (this.translations.get(language).containsKey(description)) {
                                this.description = this.translations.get(language).get(description);
                            }
                        }
                    }

                    // When no primary value was read, the description becomes the name. For
                    // example, a pass with no primaryFields but description "Lunch" gets the name
                    // "Lunch".
                    if(this.name == null && this.description != null) {
                        this.name = this.description;
                    }
                }

            } catch (JSONException e) {
                // Reached when a required key is missing or has the wrong JSON type. Every field
                // assigned before that point keeps its value.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a model without a folder, so file, type and serialNumber stay null and the colours
     * keep their defaults. A Barcode is made only for a non-null message, and its format may be
     * null.
     */
    public FilePassModel(String name, Bitmap background, String barcode_message, String barcode_format){
        this.name = name;
        this.background = background;
        if (barcode_message != null) {
            this.barcode = new Barcode(barcode_message, barcode_format, null, null);
        }
    }

    public File getFile() {
        // Null for a model built by the other constructors, including one rebuilt from a parcel,
        // since the file is not written to it.
        return file;
    }

    public String getLanguage() {
        // Null when the pass had no strings or no recognised type, and also null when no language
        // was ever chosen.
        return language;
    }

    public String getDate() {
        return date;
    }

    public String getDateTitle() {
        return dateTitle;
    }

    public String getName() {
        // May hold the description when the pass had no primary value.
        return name;
    }

    public String getNameTitle() {
        return nameTitle;
    }

    public String getNameSecondary() {
        return nameSecondary;
    }

    public String getNameTitleSecondary() {
        return nameTitleSecondary;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    public String getNameSecondaryTitle() {
        return nameSecondaryTitle;
    }

    public String getTime() {
        return time;
    }

    public String getTimeTitle() {
        return timeTitle;
    }

    public String getHall() {
        return hall;
    }

    public String getHallTitle() {
        return hallTitle;
    }

    public String getRow() {
        return row;
    }

    public String getRowTitle() {
        return rowTitle;
    }

    public String getSeat() {
        return seat;
    }

    public String getSeatTitle() {
        return seatTitle;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getBackEvent() {
        return backEvent;
    }

    public String getBackEventTitle() {
        return backEventTitle;
    }

    public String getBackDescription() {
        return backDescription;
    }

    public String getBackDescriptionTitle() {
        return backDescriptionTitle;
    }

    public String getBackNotification() {
        return backNotification;
    }

    public String getBackNotificationTitle() {
        return backNotificationTitle;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public long getRelevantDate(){
        // Returns 0 when no relevant date was read.
        return this.relevantDate;
    }

    public Barcode getBarcode() {
        // Null when pass.json had no barcode object.
        return barcode;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isNotificationLocation() {
        return notificationLocation;
    }

    public void setNotificationLocation(boolean notificationLocation) {
        this.notificationLocation = notificationLocation;
    }

    public boolean isNotificationTime() {
        return notificationTime;
    }

    public void setNotificationTime(boolean notificationTime) {
        this.notificationTime = notificationTime;
    }

    public String getSerialNumber() {
        // Null when pass.json has no serialNumber. All such models compare equal to each other in
        // equals.
        return serialNumber;
    }

    public String getLogoText(){
        return logoText;
    }

    public Location getLocations() {
        // Null when pass.json lists no location, and also after a parcel round trip.
        return locations;
    }

    public Bitmap getStrip() {
        return strip;
    }

    public String getCurrency() {
        // Null unless the first primary entry has a currencyCode.
        return currency;
    }

    public Bitmap getBackground() {
        return background;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateTitle(String dateTitle) {
        this.dateTitle = dateTitle;
    }

    public void setHall(String hall) {
        this.hall = hall;
    }

    public void setHallTitle(String hallTitle) {
        this.hallTitle = hallTitle;
    }

    public void setTimeTitle(String timeTitle) {
        this.timeTitle = timeTitle;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setNameSecondaryTitle(String nameSecondaryTitle) {
        this.nameSecondaryTitle = nameSecondaryTitle;
    }

    public void setNameTitleSecondary(String nameTitleSecondary) {
        this.nameTitleSecondary = nameTitleSecondary;
    }

    public void setSecondaryName(String secondaryName) {
        this.secondaryName = secondaryName;
    }

    public void setNameSecondary(String nameSecondary) {
        this.nameSecondary = nameSecondary;
    }

    public void setNameTitle(String nameTitle) {
        this.nameTitle = nameTitle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRowTitle(String rowTitle) {
        this.rowTitle = rowTitle;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public void setSeatTitle(String seatTitle) {
        this.seatTitle = seatTitle;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBackEvent(String backEvent) {
        this.backEvent = backEvent;
    }

    public void setBackEventTitle(String backEventTitle) {
        this.backEventTitle = backEventTitle;
    }

    public void setBackDescription(String backDescription) {
        this.backDescription = backDescription;
    }

    public void setBackDescriptionTitle(String backDescriptionTitle) {
        this.backDescriptionTitle = backDescriptionTitle;
    }

    public void setBackNotification(String backNotification) {
        this.backNotification = backNotification;
    }

    public void setBackNotificationTitle(String backNotificationTitle) {
        this.backNotificationTitle = backNotificationTitle;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public void setBackground(Bitmap background) {
        this.background = background;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setBarcode(Barcode barcode) {
        this.barcode = barcode;
    }

    public void setLogoText(String logoText) {
        this.logoText = logoText;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public boolean equals(Object obj) {
        // Two passes are equal when their serial numbers match, both null included. No other
        // field is compared.
        if(obj instanceof FilePassModel){
            FilePassModel temp = (FilePassModel)obj;
            if(TextUtils.equals(this.serialNumber, temp.serialNumber)){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Matches equals: equal serial numbers give equal hashes, and null maps to 0, so these
        // models work as HashMap or HashSet keys.
        return this.serialNumber == null ? 0 : this.serialNumber.hashCode();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are stored as one byte each. The order of every write here must match the reads
        // in the Parcel constructor exactly, or later values are read into the wrong fields.
        dest.writeByte((byte) (this.saved ? 1 : 0));
        dest.writeByte((byte) (this.notificationLocation ? 1 : 0));
        dest.writeByte((byte) (this.notificationTime ? 1 : 0));
        // The type-name array is sent as well, so the rebuilt model uses the sender's lookup
        // order.
        dest.writeStringArray(this.pkpass_types);
        dest.writeStringArray(this.fields);
        // file, pass, translations and locations are not written. After a round trip they are
        // null, or an empty map for translations.
        dest.writeString(this.serialNumber);
        dest.writeString(this.type);
        dest.writeString(this.logoText);
        dest.writeString(this.language);
        dest.writeString(this.date);
        dest.writeString(this.dateTitle);
        dest.writeString(this.currency);
        dest.writeString(this.name);
        dest.writeString(this.nameTitle);
        dest.writeString(this.nameSecondary);
        dest.writeString(this.secondaryName);
        dest.writeString(this.nameTitleSecondary);
        dest.writeString(this.nameSecondaryTitle);
        dest.writeString(this.time);
        dest.writeString(this.timeTitle);
        dest.writeString(this.hall);
        dest.writeString(this.hallTitle);
        dest.writeString(this.row);
        dest.writeString(this.rowTitle);
        dest.writeString(this.seat);
        dest.writeString(this.seatTitle);
        dest.writeString(this.organizationName);
        dest.writeString(this.description);
        dest.writeString(this.backEvent);
        dest.writeString(this.backEventTitle);
        dest.writeString(this.backDescription);
        dest.writeString(this.backDescriptionTitle);
        dest.writeString(this.backNotification);
        dest.writeString(this.backNotificationTitle);
        // writeParcelable accepts null and records it, so a missing image or barcode is read back
        // as null.
        dest.writeParcelable(this.icon, flags);
        dest.writeParcelable(this.logo, flags);
        dest.writeParcelable(this.thumbnail, flags);
        dest.writeParcelable(this.strip, flags);
        dest.writeParcelable(this.footer, flags);
        dest.writeParcelable(this.background, flags);
        dest.writeParcelable(this.barcode, flags);
        // Colours go as packed int values and relevantDate as a long, so a 0 date stays 0.
        dest.writeInt(this.backgroundColor);
        dest.writeInt(this.labelColor);
        dest.writeInt(this.foregroundColor);
        dest.writeLong(this.relevantDate);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. Any field added to one side
     * must be added at the same place on the other.
     */
    protected FilePassModel(Parcel in) {
        this.saved = in.readByte() != 0;
        this.notificationLocation = in.readByte() != 0;
        this.notificationTime = in.readByte() != 0;
        this.pkpass_types = in.createStringArray();
        this.fields = in.createStringArray();
        this.serialNumber = in.readString();
        this.type = in.readString();
        this.logoText = in.readString();
        this.language = in.readString();
        this.date = in.readString();
        this.dateTitle = in.readString();
        this.currency = in.readString();
        this.name = in.readString();
        this.nameTitle = in.readString();
        this.nameSecondary = in.readString();
        this.secondaryName = in.readString();
        this.nameTitleSecondary = in.readString();
        this.nameSecondaryTitle = in.readString();
        this.time = in.readString();
        this.timeTitle = in.readString();
        this.hall = in.readString();
        this.hallTitle = in.readString();
        this.row = in.readString();
        this.rowTitle = in.readString();
        this.seat = in.readString();
        this.seatTitle = in.readString();
        this.organizationName = in.readString();
        this.description = in.readString();
        this.backEvent = in.readString();
        this.backEventTitle = in.readString();
        this.backDescription = in.readString();
        this.backDescriptionTitle = in.readString();
        this.backNotification = in.readString();
        this.backNotificationTitle = in.readString();
        // The class loader lets readParcelable find the creator of the stored type when it
        // rebuilds each bitmap or the barcode.
        this.icon = in.readParcelable(Bitmap.class.getClassLoader());
        this.logo = in.readParcelable(Bitmap.class.getClassLoader());
        this.thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        this.strip = in.readParcelable(Bitmap.class.getClassLoader());
        this.footer = in.readParcelable(Bitmap.class.getClassLoader());
        this.background = in.readParcelable(Bitmap.class.getClassLoader());
        this.barcode = in.readParcelable(Barcode.class.getClassLoader());
        this.backgroundColor = in.readInt();
        this.labelColor = in.readInt();
        this.foregroundColor = in.readInt();
        this.relevantDate = in.readLong();
    }

    /**
     * Android needs this static CREATOR field to rebuild FilePassModel objects from a parcel.
     */
    public static final Creator<FilePassModel> CREATOR = new Creator<FilePassModel>() {
        @Override
        public FilePassModel createFromParcel(Parcel source) {
            // Goes through the protected Parcel constructor, so the model is not rebuilt from its
            // folder.
            return new FilePassModel(source);
        }

        @Override
        public FilePassModel[] newArray(int size) {
            // The array entries are left null, to be filled by the caller.
            return new FilePassModel[size];
        }
    };
}
