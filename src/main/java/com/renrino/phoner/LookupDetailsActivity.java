/*
 * Shows what is known about one phone number. onCreate reads the number extra, binds fixed arrays
 * of slot views and starts a name lookup. Its result feeds populateResults, and then a detail
 * lookup is chained. populateResults fills the name area from the caller name or line info, then
 * parses the details JSON into at most three rows per section, with a no-info line when a section
 * yields nothing. On PAYMENT_REQUIRED the screen either requests pricing at once or shows an empty
 * layout with a details button; pricing leads to a confirmation dialog whose proceed action runs
 * the paid detail lookup. All callbacks share the view arrays, the progress bar and
 * callerNameShown.
 */
package com.renrino.phoner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.databinding.LookupDetailsBinding;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.ErrorCode;
import com.renrino.phonerengine.LookupType;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.api.PhonerClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookupDetailsActivity extends BaseActivity2 {

    private LookupDetailsBinding binding;
    /**
     * Slot arrays sized to the layout: one name area and three rows per list section.
     * populateResults stops each section at its array's length, so extra JSON entries are dropped.
     */
    private final LinearLayout[] nameLayout = new LinearLayout[1];
    private final TextView[] nameText = new TextView[1];
    private final TextView[] identityTexts = new TextView[1];
    private final LinearLayout[] addressLayouts = new LinearLayout[3];
    private final TextView[] addressTexts = new TextView[3];
    private final LinearLayout[] numberLayouts = new LinearLayout[3];
    private final TextView[] numberTexts = new TextView[3];
    private final LinearLayout[] emailLayouts = new LinearLayout[3];
    private final TextView[] emailTexts = new TextView[3];
    private final LinearLayout[] relativeLayouts = new LinearLayout[3];
    private final TextView[] relativeTexts = new TextView[3];
    private final LinearLayout[] socialLayouts = new LinearLayout[3];
    private final TextView[] socialTexts = new TextView[3];
    private final ImageView[] socialIcons = new ImageView[3];


    /**
     * Section headers and the paid note. hideAllResults hides them on every render, and only
     * showEmptyResults makes them visible.
     */
    private final List<View> toggleViews = new ArrayList<>();
    /**
     * Filled from a string resource in onCreate and placed in a section's first row when that
     * section yields no entries.
     */
    private String noInfoText = "";
    /** The top name line holds a caller name, which a later pass keeps. */
    private boolean callerNameShown = false;

    /**
     * Starts the pricing request that leads to the paid confirmation dialog; only showEmptyResults
     * makes this button visible.
     */
    private void onDetailsPressed(View view) {
        analytics.logEvent("Lookup_Details_Pressed", null);
        requestPricing();
    }

    /**
     * Falls back to 1000 credits when the pricing object lacks infoLookupCredits, and that number
     * is formatted into the prompt text.
     */
    private void onPricingLoaded(PhonerObject pricing) {
        binding.progressBar.setVisibility(View.GONE);
        showPaidPrompt(pricing.getInt("infoLookupCredits", 1000));
    }

    private void onPricingError(PhonerError error) {
        binding.progressBar.setVisibility(View.GONE);
        DialogUtils.showMessage(this, R.string.error_getting_pricing, null);
    }


    /**
     * Renders the free name result first, then chains the detail lookup for the same number. The
     * progress bar stays visible until that second call reports back through onLookupLoaded or
     * onLookupError.
     */
    private void onNameLookupLoaded(String number, PhonerObject result) {
        populateResults(result);
        PhonerClient.getInstance().lookup(this, number, LookupType.DETAIL_LOOKUP, true, this::onLookupLoaded, this::onLookupError);
    }

    /**
     * A PAYMENT_REQUIRED code with a logged-in account goes straight to pricing. Any other error,
     * or a logged-out user, shows a dialog whose dismissal closes the screen; the null check keeps
     * a code-less error on the dialog path.
     */
    private void onNameLookupError(PhonerError error) {
        binding.progressBar.setVisibility(View.GONE);
        if (error.getCode() != null && error.getCode().equals(ErrorCode.PAYMENT_REQUIRED.name()) && AccountManager.getInstance().isLoggedIn())
            requestPricing();
        else
            ErrorHandler.showErrorDialog(this, null, error, this::finish);

    }


    private void onLookupLoaded(PhonerObject object) {
        binding.progressBar.setVisibility(View.GONE);
        populateResults(object);
    }

    /**
     * Unlike the name path, a PAYMENT_REQUIRED detail error neither closes the screen nor prompts;
     * it swaps in the empty layout so the user can press the details button. Other errors are
     * shown without finishing.
     */
    private void onLookupError(PhonerError error) {
        binding.progressBar.setVisibility(View.GONE);
        if (error.getCode() != null && error.getCode().equals(ErrorCode.PAYMENT_REQUIRED.name()))
            showEmptyResults();
        else
            ErrorHandler.showError(this, error);
    }


    /**
     * Result of the paid lookup started in onPaidLookupConfirmed; it redraws the whole screen
     * through populateResults.
     */
    private void onLookupSucceeded(PhonerObject result) {
        binding.progressBar.setVisibility(View.GONE);
        analytics.logEvent("Lookup_Details_Success", null);
        populateResults(result);
    }

    private void onLookupFailed(PhonerError error) {
        binding.progressBar.setVisibility(View.GONE);
        analytics.logEvent("Lookup_Details_Failed", null);
        ErrorHandler.showError(this, error);
    }

    private void onLookupDeclined() {
        analytics.logEvent("Lookup_Details_No", null);
    }

    /**
     * Reads the number from the intent again, and passes false where the free chained lookup in
     * onNameLookupLoaded passes true.
     */
    private void onPaidLookupConfirmed() {
        analytics.logEvent("Lookup_Details_Yes", null);
        String number = getIntent().getStringExtra("number");
        binding.progressBar.setVisibility(View.VISIBLE);
        PhonerClient.getInstance().lookup(LookupDetailsActivity.this, number, LookupType.DETAIL_LOOKUP, false, LookupDetailsActivity.this::onLookupSucceeded, LookupDetailsActivity.this::onLookupFailed);
    }


    private void requestPricing() {
        binding.progressBar.setVisibility(View.VISIBLE);
        PhonerClient.getInstance().getPricing(this, this::onPricingLoaded, this::onPricingError);

    }

    /**
     * Resets every slot and header to GONE and hides the details button. It relies on onCreate
     * having filled every array slot, since a null entry would throw here.
     */
    private void hideAllResults() {
        for (LinearLayout layout : nameLayout) layout.setVisibility(View.GONE);
        for (LinearLayout layout : addressLayouts) layout.setVisibility(View.GONE);
        for (LinearLayout layout : numberLayouts) layout.setVisibility(View.GONE);
        for (LinearLayout layout : emailLayouts) layout.setVisibility(View.GONE);
        for (LinearLayout layout : relativeLayouts) layout.setVisibility(View.GONE);
        for (LinearLayout layout : socialLayouts) layout.setVisibility(View.GONE);
        for (View v : toggleViews) v.setVisibility(View.GONE);
        binding.detailsButton.setVisibility(View.GONE);
    }


    /**
     * Normalizes once so that formatting and the locality lookup see the same digits. With a
     * locality, the title shows it and the subtitle shows the formatted number; without one, the
     * formatted number becomes the title and the subtitle is hidden.
     */
    private void showNumberHeader(String number) {
        number = TextHelper.normalize(number, true);
        String formatted = PhoneFormatter.formatNumber(number);
        String locality = PhoneFormatter.getLocality(number);
        if (locality != null) {
            binding.toolbarTitle.setText(locality);
            binding.toolbarSubtitle.setText(formatted);
        } else {
            binding.toolbarTitle.setText(formatted);
            binding.toolbarSubtitle.setVisibility(View.GONE);
        }
    }

    /**
     * The proceed button runs onPaidLookupConfirmed, and cancel runs onLookupDeclined, which only
     * logs.
     */
    private void showPaidPrompt(int creditRequired) {
        DialogUtils.showDialog(this, getString(R.string.lookup),
                getString(R.string.lookup_paid_query, creditRequired),
                getString(R.string.lookup_paid_query_fine_print), null,
                this::onPaidLookupConfirmed, this::onLookupDeclined, getString(R.string.proceed), getString(R.string.cancel));
    }

    /**
     * Shows the headers, the paid note, the details button and one blank row per section,
     * outlining what a paid lookup would fill. The name area is shown, but its text stays as the
     * earlier name pass left it.
     */
    private void showEmptyResults() {
        hideAllResults();
        nameLayout[0].setVisibility(View.VISIBLE);
        addressLayouts[0].setVisibility(View.VISIBLE);
        addressTexts[0].setText("");
        numberLayouts[0].setVisibility(View.VISIBLE);
        numberTexts[0].setText("");
        emailLayouts[0].setVisibility(View.VISIBLE);
        emailTexts[0].setText("");
        relativeLayouts[0].setVisibility(View.VISIBLE);
        relativeTexts[0].setText("");
        socialLayouts[0].setVisibility(View.VISIBLE);
        socialTexts[0].setText("");

        for (View v : toggleViews) v.setVisibility(View.VISIBLE);
        binding.detailsButton.setVisibility(View.VISIBLE);

    }


    /**
     * The number travels under the key "number", which onCreate and onPaidLookupConfirmed read
     * back; a missing or empty value makes onCreate finish at once.
     */
    public static Intent createIntent(Context context, String number) {
        Intent intent = new Intent(context, LookupDetailsActivity.class);
        intent.putExtra("number", number);
        return intent;
    }


    /**
     * Called for the name result and again for each detail result, so it first hides everything
     * and redraws from the given object alone.
     */
    private void populateResults(PhonerObject object) {
        hideAllResults();
        nameLayout[0].setVisibility(View.VISIBLE);

        String caller = object.getString("callerName", "");
        String lineInfo = object.getString("lineInfo", "");
        // Seeded from callerNameShown so that, on the detail pass after a caller name was shown,
        // every identity name goes to Other Name(s) instead of replacing it.
        boolean topNameSet = callerNameShown;

        // The top name is written only while the view is empty, so the first pass decides it. For
        // example, an empty caller with lineInfo "Mobile" puts "Mobile" there, and a later caller
        // name is ignored; if both were empty, a later pass can still fill it.
        if (nameText[0].getText().toString().isEmpty()) {
            if (!caller.isEmpty()) {
                nameLayout[0].setVisibility(View.VISIBLE);
                nameText[0].setText(caller);
                identityTexts[0].setText(""); //remove filler lines
                topNameSet = callerNameShown = true;
            } else {
                nameLayout[0].setVisibility(View.VISIBLE);
                nameText[0].setText(lineInfo);
                identityTexts[0].setText(""); //remove fillers
                topNameSet = false;
            }
        }


        // A result without details JSON stops here, leaving only the name area visible.
        String downloaded = object.getDetailsJson();
        if (downloaded == null || downloaded.isEmpty()) return;
        try {
            JSONObject root = new JSONObject(downloaded);
            // getBoolean throws when dataAvailable is absent or not a boolean, which lands in the
            // catch below with the same visible result as false.
            if (!root.getBoolean("dataAvailable")) return;


            // getJSONArray is called directly here rather than through getJsonArrayOrNull, so a
            // missing identities key throws and skips every later section.
            JSONArray identities = root.getJSONArray("identities");
            if (identities != null) {
                int filled = 0;
                for (int ndx = 0; ndx < identities.length(); ndx++) {
                    // nameLayout has one slot, so only the first identity is rendered.
                    if (filled >= nameLayout.length) break;
                    JSONObject identity = identities.getJSONObject(ndx);
                    nameLayout[filled].setVisibility(View.VISIBLE);
                    String age = getJsonStringOrNull(identity, "age");
                    String identityText = "";
                    // Lines build up with trailing newlines: age 42 and gender F with no marital
                    // status give "Age:42\nGender:F\n".
                    if (age != null && !age.isEmpty()) identityText = "Age:" + age + "\n";
                    String gender = getJsonStringOrNull(identity, "gender");
                    if (gender != null && !gender.isEmpty()) identityText += "Gender:" + gender + "\n";
                    String maritalStatus = getJsonStringOrNull(identity, "maritalStatus");
                    if (maritalStatus != null && !maritalStatus.isEmpty())
                        identityText += "Status:" + maritalStatus + "\n";
                    String othernames = "";
                    JSONArray names = getJsonArrayOrNull(identity, "names");
                    if (names != null) {
                        for (int nameIndex = 0; nameIndex < names.length(); nameIndex++) {
                            JSONObject name = names.getJSONObject(nameIndex);
                            String fullname = getJsonStringOrNull(name, "fullName");
                            if (fullname == null || fullname.isEmpty()) continue;
                            // The first non-empty fullName replaces the top name only if nothing
                            // has claimed it yet; after that each name joins othernames. Names A
                            // and B after a caller name give "Other Name(s):A,B".
                            if (!topNameSet) {
                                nameText[filled].setText(fullname); //populate first name
                            } else {
                                if (!othernames.isEmpty()) othernames += ",";
                                othernames += fullname;
                            }
                            topNameSet = true;
                        }
                    }
                    if (!othernames.isEmpty()) identityText += "Other Name(s):" + othernames + "\n";
                    identityTexts[filled].setText(identityText);
                    filled++;
                    // Reset after each identity so that the next one, if the slot arrays allow it,
                    // writes its first name into its own slot.
                    topNameSet = false;

                }
            }

            JSONArray phoneNumbers = getJsonArrayOrNull(root, "phoneNumbers");
            int phone_filled = 0;
            if (phoneNumbers != null) {
                for (int ndx = 0; ndx < phoneNumbers.length(); ndx++) {
                    if (phone_filled >= numberLayouts.length) break;
                    JSONObject numberEntry = phoneNumbers.getJSONObject(ndx);
                    String number = getJsonStringOrNull(numberEntry, "number");
                    String carrier = getJsonStringOrNull(numberEntry, "carrier");
                    String lineType = getJsonStringOrNull(numberEntry, "lineType");
                    // Entries without a number are skipped without using a slot, so a later entry
                    // can take it.
                    if (number == null || number.isEmpty()) continue;
                    numberLayouts[phone_filled].setVisibility(View.VISIBLE);
                    // With carrier C and lineType mobile, the row reads the formatted number
                    // followed by ", C, mobile"; an empty part is left out along with its comma.
                    String numberLine = PhoneFormatter.formatNumber(number);
                    if (carrier != null && !carrier.isEmpty()) numberLine += ", " + carrier;
                    if (lineType != null && !lineType.isEmpty()) numberLine += ", " + lineType;
                    numberTexts[phone_filled].setText(numberLine);
                    phone_filled++;

                }
            }

            // The index is 0 here, so the no-info text goes into the first row.
            if (phone_filled == 0) {
                numberLayouts[phone_filled].setVisibility(View.VISIBLE);
                numberTexts[phone_filled].setText(noInfoText);
            }


            JSONArray addresses = getJsonArrayOrNull(root, "addresses");
            int addr_filled = 0;
            if (addresses != null) {
                for (int ndx = 0; ndx < addresses.length(); ndx++) {
                    if (addr_filled >= addressLayouts.length) break;
                    JSONObject address = addresses.getJSONObject(ndx);
                    String address1 = getJsonStringOrNull(address, "address1");
                    String address2 = getJsonStringOrNull(address, "address2");
                    String city = getJsonStringOrNull(address, "city");
                    String state = getJsonStringOrNull(address, "state");
                    String zip = getJsonStringOrNull(address, "postalCode");
                    String displayaddress = "";
                    // Street lines come first, each ending in a newline, then city, state and
                    // postal code on one line, each followed by a space. Address1 "1 Main St",
                    // city "Town" and zip "12345" give "1 Main St\nTown 12345 ".
                    if (address1 != null && !address1.isEmpty()) displayaddress = address1 + "\n";
                    if (address2 != null && !address2.isEmpty()) displayaddress += address2 + "\n";
                    if (city != null && !city.isEmpty()) displayaddress += city + " ";
                    if (state != null && !state.isEmpty()) displayaddress += state + " ";
                    if (zip != null && !zip.isEmpty()) displayaddress += zip + " ";

                    // An entry with every part empty is skipped and uses no slot.
                    if (displayaddress.isEmpty()) continue;
                    addressLayouts[addr_filled].setVisibility(View.VISIBLE);

                    // The post-increment writes this slot and advances the count in one step, so
                    // addr_filled ends as the number of rows shown.
                    addressTexts[addr_filled++].setText(displayaddress);

                }
            }

            if (addr_filled == 0) {
                addressLayouts[addr_filled].setVisibility(View.VISIBLE);
                addressTexts[addr_filled].setText(noInfoText);
            }


            JSONArray emails = getJsonArrayOrNull(root, "emailAddresses");
            int email_filled = 0;
            if (emails != null) {
                for (int ndx = 0; ndx < emails.length(); ndx++) {
                    if (email_filled >= emailLayouts.length) break;
                    JSONObject jsonobject = emails.getJSONObject(ndx);
                    String displayemail = getJsonStringOrNull(jsonobject, "emailAddress");
                    // Only the emailAddress field is shown; entries without it use no slot.
                    if (displayemail == null || displayemail.isEmpty()) continue;
                    emailLayouts[email_filled].setVisibility(View.VISIBLE);
                    emailTexts[email_filled++].setText(displayemail);
                }
            }

            if (email_filled == 0) {
                emailLayouts[email_filled].setVisibility(View.VISIBLE);
                emailTexts[email_filled].setText(noInfoText);
            }

            JSONArray relatives = getJsonArrayOrNull(root, "relatives");
            int relatives_filled = 0;
            if (relatives != null) {
                for (int ndx = 0; ndx < relatives.length(); ndx++) {
                    if (relatives_filled >= relativeLayouts.length) break;
                    JSONObject jsonobject = relatives.getJSONObject(ndx);
                    // Relatives are shown by fullName alone; entries without it are skipped.
                    String displayrelative = getJsonStringOrNull(jsonobject, "fullName");
                    if (displayrelative == null || displayrelative.isEmpty()) continue;
                    relativeLayouts[relatives_filled].setVisibility(View.VISIBLE);
                    relativeTexts[relatives_filled++].setText(displayrelative);
                }
            }


            if (relatives_filled == 0) {
                relativeLayouts[relatives_filled].setVisibility(View.VISIBLE);
                relativeTexts[relatives_filled].setText(noInfoText);
            }


            JSONArray socialProfiles = getJsonArrayOrNull(root, "socialProfiles");
            int social_profiles_filled = 0;
            if (socialProfiles != null) {
                for (int ndx = 0; ndx < socialProfiles.length(); ndx++) {
                    if (social_profiles_filled >= socialLayouts.length) break;
                    JSONObject jsonobject = socialProfiles.getJSONObject(ndx);
                    String profile = getJsonStringOrNull(jsonobject, "url");
                    String profileType = getJsonStringOrNull(jsonobject, "type");
                    if (profile == null || profile.isEmpty()) continue;
                    socialLayouts[social_profiles_filled].setVisibility(View.VISIBLE);
                    socialTexts[social_profiles_filled].setText(profile);
                    // The icon changes only when a type is given; without one, the row keeps
                    // whatever icon the view already had. Unrecognized types get the globe
                    // drawable.
                    if (profileType != null && !profileType.isEmpty()) {
                        int icon = R.drawable.ic_globe_24dp;
                        switch (profileType) {
                            case "facebook":
                                icon = R.drawable.ic_facebook_24dp;
                                break;
                            case "twitter":
                                icon = R.drawable.ic_twitter_24dp;
                                break;
                            case "instagram":
                                icon = R.drawable.ic_instagram_24dp;
                                break;
                            case "youtube":
                                icon = R.drawable.ic_youtube_24dp;
                                break;
                            case "linkedin":
                                icon = R.drawable.ic_linkedin_24dp;
                                break;
                            case "yelp":
                                icon = R.drawable.ic_yelp_24dp;
                                break;
                        }
                        socialIcons[social_profiles_filled].setImageResource(icon);
                    }
                    // Counted for every entry with a url, whether or not it had a type.
                    social_profiles_filled++;

                }
            }

            if (social_profiles_filled == 0) {
                socialLayouts[social_profiles_filled].setVisibility(View.VISIBLE);
                socialTexts[social_profiles_filled].setText(noInfoText);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * Any exception, such as a missing key or a value of another type, becomes null, which callers
     * treat as an absent section.
     */
    private JSONArray getJsonArrayOrNull(JSONObject object, String key) {
        try {
            return object.getJSONArray(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null on any exception; callers check for both null and empty and treat them alike.
     */
    private String getJsonStringOrNull(JSONObject object, String key) {
        try {
            return object.getString(key);
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = LookupDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Intent intent = getIntent();
        String number = intent.getStringExtra("number");
        // Without a number there is nothing to look up, so the screen closes before any view is
        // bound.
        if (number == null || number.isEmpty()) { finish(); return; }
        setSupportActionBar(binding.toolbar);


        // The header is written only when an action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            showNumberHeader(number);
        }

        noInfoText = getString(R.string.no_info_available);


        analytics.logEvent("NumberLookupShown", null);


        // Resource id tables indexed in step with the slot fields: index n of each table fills
        // index n of the matching field array.
        int[] address_layouts = new int[]{R.id.address_layout1, R.id.address_layout2, R.id.address_layout3};
        int[] address_textviews = new int[]{R.id.address1, R.id.address2, R.id.address3};
        int[] number_layouts = new int[]{R.id.number_layout1, R.id.number_layout2, R.id.number_layout3};
        int[] number_textviews = new int[]{R.id.number1, R.id.number2, R.id.number3};
        int[] email_layouts = new int[]{R.id.email_layout1, R.id.email_layout2, R.id.email_layout3};
        int[] email_textviews = new int[]{R.id.email1, R.id.email2, R.id.email3};
        int[] relative_layouts = new int[]{R.id.relative_layout1, R.id.relative_layout2, R.id.relative_layout3};
        int[] relative_textviews = new int[]{R.id.relative1, R.id.relative2, R.id.relative3};
        // These locals share names with the socialLayouts field, so the binding loop below uses
        // this. to reach the field.
        int[] socialLayouts = new int[]{R.id.social_layout1, R.id.social_layout2, R.id.social_layout3};
        int[] socialTextviews = new int[]{R.id.social1, R.id.social2, R.id.social3};
        int[] socialIconviews = new int[]{R.id.socialIcon1, R.id.socialIcon2, R.id.socialIcon3};


        nameLayout[0] = binding.namesLayout;
        nameText[0] = binding.nameText;
        identityTexts[0] = binding.nameDetails;

        // Each layout is hidden as it is bound, so no empty row shows before results arrive.
        if (addressLayouts.length == 3) {
            for (int ndx = 0; ndx < addressLayouts.length; ndx++) {
                addressLayouts[ndx] = findViewById(address_layouts[ndx]);
                addressLayouts[ndx].setVisibility(View.GONE);
            }
        }
        if (addressTexts.length == 3) {
            for (int ndx = 0; ndx < addressTexts.length; ndx++)
                addressTexts[ndx] = findViewById(address_textviews[ndx]);
        }

        if (numberLayouts.length == 3) {
            for (int ndx = 0; ndx < numberLayouts.length; ndx++) {
                numberLayouts[ndx] = findViewById(number_layouts[ndx]);
                numberLayouts[ndx].setVisibility(View.GONE);
            }
        }
        if (numberTexts.length == 3) {
            for (int ndx = 0; ndx < numberTexts.length; ndx++)
                numberTexts[ndx] = findViewById(number_textviews[ndx]);
        }

        if (emailLayouts.length == 3) {
            for (int ndx = 0; ndx < emailLayouts.length; ndx++) {
                emailLayouts[ndx] = findViewById(email_layouts[ndx]);
                emailLayouts[ndx].setVisibility(View.GONE);
            }
        }
        if (emailTexts.length == 3) {
            for (int ndx = 0; ndx < emailTexts.length; ndx++)
                emailTexts[ndx] = findViewById(email_textviews[ndx]);
        }

        if (relativeLayouts.length == 3) {
            for (int ndx = 0; ndx < relativeLayouts.length; ndx++) {
                relativeLayouts[ndx] = findViewById(relative_layouts[ndx]);
                relativeLayouts[ndx].setVisibility(View.GONE);
            }
        }
        if (relativeTexts.length == 3) {
            for (int ndx = 0; ndx < relativeTexts.length; ndx++)
                relativeTexts[ndx] = findViewById(relative_textviews[ndx]);
        }

        if (socialLayouts.length == 3) {
            for (int ndx = 0; ndx < socialLayouts.length; ndx++) {
                this.socialLayouts[ndx] = findViewById(socialLayouts[ndx]);
                this.socialLayouts[ndx].setVisibility(View.GONE);
            }
        }
        if (socialTexts.length == 3) {
            for (int ndx = 0; ndx < socialTexts.length; ndx++)
                socialTexts[ndx] = findViewById(socialTextviews[ndx]);
        }

        if (socialIcons.length == 3) {
            for (int ndx = 0; ndx < socialIcons.length; ndx++)
                socialIcons[ndx] = findViewById(socialIconviews[ndx]);
        }


        // Grouped so that hideAllResults and showEmptyResults can toggle the headers and the paid
        // note together.
        toggleViews.add(binding.phoneNumbersHeader);
        toggleViews.add(binding.addressesHeader);
        toggleViews.add(binding.relativesHeader);
        toggleViews.add(binding.emailsHeader);
        toggleViews.add(binding.socialProfilesHeader);
        toggleViews.add(binding.paidInfoNote);

        // Progress stays visible through both chained lookups, and the details button waits for
        // showEmptyResults.
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.detailsButton.setVisibility(View.GONE);
        binding.detailsButton.setOnClickListener(this::onDetailsPressed);

        // The lambda captures number so that onNameLookupLoaded can chain the detail lookup for
        // the same value.
        PhonerClient.getInstance().lookup(this, number, LookupType.NAME_LOOKUP, true, (object) -> onNameLookupLoaded(number, object), this::onNameLookupError);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, acts as back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
