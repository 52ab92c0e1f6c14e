/*
 * Shows one number bundle passed in the "bundle" intent extra: a colored status card, the end
 * user's attributes with the creation date and addresses, the attached documents and, for approved
 * bundles, a live check of whether the pending number can still be bought. onCreate reads the
 * bundle and builds each section, and every other method relies on userBundle being set by then.
 * The availability check chains getCountries, findCountry, isLocalAddressRequired and
 * searchNumbers, then showAvailability picks a message and a button that opens either the store
 * page or the number picker. For rejected bundles the fix button runs a chain of server calls
 * (bundles, end-user infos, supporting documents, requirements) that share one progress dialog,
 * which each error step dismisses; the chain ends by seeding AccountManager and opening the
 * compliance form.
 */
package com.renrino.phoner.create_number_v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.renrino.phoner.R;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.helpers.AttributeRowContainer;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phoner.responses.GetBundlesResponse;
import com.renrino.phoner.responses.GetCountriesResponse;
import com.renrino.phoner.responses.GetEndUserInfosResponse;
import com.renrino.phoner.responses.NumberRequirementsResponse;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.responses.AddressesResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class VerificationStatusDetailsActivity extends BaseNumberActivity{
    /**
     * Read from the "bundle" extra in onCreate; filterDocuments later replaces its documents
     * array, so openForm sees the filtered list.
     */
    private GetBundlesResponse.UserBundle userBundle;
    /**
     * Set by checkEndUser during the fix chain; when true, openForm passes no attributes and no
     * endUserId to the form.
     */
    private boolean isNewEndUser=false;
    /**
     * Filled by findCountry once getCountries returns; while it is null, isLocalAddressRequired
     * returns false and startNumberFlow passes a null "country" extra.
     */
    private GetCountriesResponse.Countries.Country country=null;
    private Group availabilityGroup;
    private ProgressBar availabilityProgress;
    private ConstraintLayout availabilityBox;
    /**
     * Assigned only for approved bundles in setupNumberAvailability, which is also the only path
     * that leads to showAvailability.
     */
    private TextView availabilityText;

    /**
     * Picks one of four messages from two flags. An available number with a non-empty
     * pendingNumber gives congrats_still_avail, and an empty one gives hurray_get_number; an
     * unavailable number gives sorry_not_avail or sorry_not_avail_generic. Every message gets the
     * formatted pending number as its format argument, even the ones for an empty number. The
     * progress bar is hidden and the group shown before the text is set.
     */
    private void showAvailability(boolean available){
        availabilityProgress.setVisibility(View.GONE);
        availabilityGroup.setVisibility(View.VISIBLE);
        Button button=findViewById(R.id.numberAvailabilityButton);
        boolean pendingNumEmpty=userBundle.pendingNumber.isEmpty();
        int textRes;
        if(available)
            textRes=pendingNumEmpty?R.string.hurray_get_number:R.string.congrats_still_avail;
        else
            textRes=pendingNumEmpty?R.string.sorry_not_avail_generic:R.string.sorry_not_avail;

        this.availabilityText.setText(getString(textRes,
                PhoneFormatter.formatNumber(userBundle.pendingNumber)));

        button.setText(available?R.string.get_number:R.string.select_another_num);
        // The listener captures both flags as they were when the result arrived, so
        // startNumberFlow decides from this check, not from a later one.
        button.setOnClickListener(view->startNumberFlow(available,pendingNumEmpty,view));
    }


    private void onAvailabilityLoaded(PhonerObject response){
        // Any search result with at least one entry counts as available; an empty result counts as
        // taken.
        showAvailability(response.length()>=1);
    }

    private void onCheckError(PhonerError error) {
        // A failed search is shown the same way as an unavailable number, with no error dialog.
        showAvailability(false);
    }

    /**
     * Walks the country's number features, skipping those that cannot be purchased, and stops at
     * the first whose numberType equals the bundle's. It returns true only when that feature's
     * addressRequirement is 2; with no country or no matching feature it returns false.
     */
    private boolean isLocalAddressRequired(){
        if(country==null)
            return false;
        GetCountriesResponse.Countries.Country.NumberList.NumberFeature numberFeature=null;
        for(int i=0;i<country.numberList.features.length;i++){
            if(!country.numberList.features[i].canPurchaseNumber)
                continue;
            if(country.numberList.features[i].numberType.equals(userBundle.numberType)){
                numberFeature=country.numberList.features[i];
                break;
            }
        }
        if(numberFeature==null)
            return false;
        return numberFeature.addressRequirement==2;
    }

    private void startNumberFlow(boolean pendingIsAvailable, boolean pendingIsEmpty, View view) {
        Intent intent;
        // Only an available, non-empty pending number goes straight to the store page; the three
        // other cases open the picker with autofetchNumReq set to false. Both targets then get the
        // same bundle extras and request code 1.
        if(pendingIsAvailable && !pendingIsEmpty){
            intent=new Intent(this, CreateNumberStorePage.class);
            intent.putExtra("numberToPurchase", userBundle.pendingNumber);
        }else{
            intent=new Intent(this, CreateNumberPickNumber.class);
            intent.putExtra("autofetchNumReq",false);
        }
        intent.putExtra("countryCode",userBundle.country);
        intent.putExtra("numberType",userBundle.numberType);
        intent.putExtra("bundleId",userBundle.bundleId);
        intent.putExtra("addressId",userBundle.addressId);
        intent.putExtra("country",country);
        startActivityForResult(intent,1);
        overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
    }

    private void onEndUserLoaded(Dialog loader,PhonerObject response){
        // checkEndUser must finish before the documents request so isNewEndUser is set by the time
        // openForm runs; the loader stays open for the next step.
        checkEndUser(response);
        loadUserDocuments(loader);
    }

    private void onEndUserError(Dialog loader,PhonerError error){
        loader.dismiss();
        ErrorHandler.showError(this,error);
    }

    // The end user counts as new when the server no longer lists it.
    private void checkEndUser(PhonerObject response){
        GetEndUserInfosResponse resp=new GetEndUserInfosResponse(response);
        boolean isNew=true;
        // The loop has no early exit, and any matching id marks the user as existing; an empty
        // list leaves isNew true.
        for (int i = 0; i < resp.endUserInfos.length; i++)
            if(resp.endUserInfos[i].endUserId.equals(userBundle.endUserInfo.endUserId)){
                isNew=false;
            }
        isNewEndUser=isNew;
    }

    private void onDocumentsLoaded(Dialog dialog,PhonerObject response){
        // The documents are filtered before the requirements request, so openForm copies only
        // documents the server still lists.
        filterDocuments(response);
        loadRequirements(dialog);
    }

    private void onDocumentsError(Dialog loader,PhonerError error){
        loader.dismiss();
        ErrorHandler.showError(this,error);
    }

    private void onRequirementsLoaded(Dialog loader,PhonerObject response){
        // Last step of the fix chain; the loader is dismissed here on success.
        loader.dismiss();

        openForm(response);
    }

    private void onRequirementsError(Dialog loader, PhonerError error){
        loader.dismiss();
        ErrorHandler.showError(this,error);
    }

    private void onVerifyLoaded(Dialog loader,PhonerObject response){
        // The bundles response is not read; a successful reply only moves the chain on to the
        // end-user infos.
        loadUserData(loader);
    }

    private void onVerifyError(Dialog loader,PhonerError error){
        loader.dismiss();
        ErrorHandler.showError(this,error);
    }

    private void openForm(PhonerObject res) {
        Intent intent=new Intent(this, RegulatoryComplianceEnterFieldsActivity.class);
        intent.putParcelableArrayListExtra("bundles",userBundles);

        NumberRequirementsResponse response=new NumberRequirementsResponse(res);
        NumberRequirementsResponse.Options.Option option=null;
        // Picks the requirement option whose name equals the end user's userType. There is no
        // break, so with duplicate names the last match sets both option and the "option" extra;
        // with no match no "option" extra is set and resolveType gets null.
        for(int i=0;i<response.options.items.length;i++) {
            if (userBundle.endUserInfo.userType.equals(response.options.items[i].name)) {
                option = response.options.items[i];
                intent.putExtra("option", response.options.items[i]);
            }
        }

        int formType=RequirementTypeResolver.resolveType(response,option);
        intent.putExtra("type",formType);
        intent.putExtra("countryCode",userBundle.country);
        intent.putExtra("numberRequirements",response);
        intent.putExtra("numberToPurchase",userBundle.pendingNumber);
        intent.putExtra("numberType",userBundle.numberType);
        intent.putExtra("addressId",userBundle.addressId);

        ArrayList<ServerDocument> documents=new ArrayList<>();
        ArrayList<Attribute> attributes=new ArrayList<>();
        // Documents are always passed on; attributes and the endUserId only when the end user
        // still exists on the server and is not approved.
        Collections.addAll(documents,userBundle.documents);
        if(!isNewEndUser && !userBundle.endUserInfo.isApproved()){
            Collections.addAll(attributes,userBundle.endUserInfo.attributes);
            intent.putExtra("endUserId",userBundle.endUserInfo.endUserId);
        }

        RcFormData formData=new RcFormData(attributes,documents);
        // These run in this order: startSession, reset, then setFormData, so the form data is the
        // last thing stored in the session.
        AccountManager.getInstance().startSession(userBundle.country,userBundle.numberType,userBundle.endUserInfo.userType);
        AccountManager.getInstance().reset();
        AccountManager.getInstance().setFormData(formData);

        intent.putExtra("fixIssues",true);
        // Uses request code 1, the same code startNumberFlow uses.
        startActivityForResult(intent,1);
        afterStartActivity();
    }

    private void loadUserData(Dialog loader) {
        PhonerClient.getInstance()
                .getEndUserInfos(this,response->onEndUserLoaded(loader,response),error->onEndUserError(loader,error));
    }

    // Keeps only the bundle's documents that the server still lists.
    private void filterDocuments(PhonerObject res) {
        ArrayList<ServerDocument> filteredDocuments=new ArrayList<>();
        for (int i = 0; i < userBundle.documents.length; i++) {
            ServerDocument document=userBundle.documents[i];
            String documentID= document.getDocumentId();
            // No break here: a bundle document is kept once for each server entry with its id and
            // dropped when none match. With bundle documents A and B and a server list holding
            // only B, documents becomes [B].
            for (int j = 0; j < res.length(); j++) {
                // Entries without a documentId read as an empty string.
                if(documentID.equals(res.get(j).getString("documentId",""))){
                    filteredDocuments.add(document);
                }
            }
        }
        userBundle.documents=filteredDocuments.toArray(new ServerDocument[filteredDocuments.size()]);
    }

    private void loadUserDocuments(Dialog dialog) {
        PhonerClient.getInstance()
                .getSupportingDocuments(this,documents->onDocumentsLoaded(dialog,documents),error->onDocumentsError(dialog,error));
    }

    private void loadRequirements(Dialog dialog) {
        PhonerClient.numbers()
                .getRequirements(this,userBundle.country,userBundle.numberType,requirements->onRequirementsLoaded(dialog,requirements),
                        error->onRequirementsError(dialog,error));
    }

    private void runUserVerification(Dialog dialog) {
        // First call of the fix chain: getBundles, then getEndUserInfos, getSupportingDocuments
        // and getRequirements, each started from the previous success handler.
        PhonerClient.getInstance().getBundles(this,
                response -> onVerifyLoaded(dialog, response),
                error -> onVerifyError(dialog, error));
    }

    private void onRejectedFixClick(View v) {
        showVerificationDialog();
    }

    private void setupStatus() {
        TextView statusTitle=findViewById(R.id.statusTitle);
        TextView statusDesc=findViewById(R.id.statusDesc);
        CardView statusBox=findViewById(R.id.statusBox);
        String statusText=getString(R.string.status)+": ";
        String descText="";

        int background=0;
        int textColor=0;
        Button statusFixButton=findViewById(R.id.statusFixButton);
        // Hidden first so that only the rejected case shows the fix button.
        statusFixButton.setVisibility(View.GONE);
        // Codes 0 to 2 all show processing; 3 approved; 4 rejected with the server's errorMessage
        // as the description; 5 expired with an empty description. Only codes 0 to 5 have cases.
        switch (userBundle.status){
            case 0:
            case 1:
            case 2:
                background=R.color.faintblue;
                textColor=R.color.darkblue;
                statusText+=getString(R.string.processing);
                descText=getString(R.string.processing_desc);
                break;
            case 3:
                background=R.color.faintgreen;
                textColor=R.color.slightly_darkgreen;
                statusText+=getString(R.string.approved);
                descText=getString(R.string.approved_desc);
                break;
            case 4:
                background=R.color.faintred;
                textColor=R.color.darkred;
                statusText+=getString(R.string.rejected);
                descText=userBundle.errorMessage;
                statusFixButton.setVisibility(View.VISIBLE);
                statusFixButton.setOnClickListener(this::onRejectedFixClick);
                break;
            case 5:
                background=R.color.faintred;
                textColor=R.color.red;
                statusText+=getString(R.string.expired);
                break;
        }
        statusTitle.setText(statusText);
        statusTitle.setTextColor(getColor(textColor));
        statusDesc.setText(descText);
        statusDesc.setTextColor(getColor(textColor));
        statusBox.setCardBackgroundColor(getColor(background));
    }

    private void setupNumberAvailability() {
        availabilityBox=findViewById(R.id.numberAvailabilityBox);
        availabilityProgress=findViewById(R.id.numberAvailabilityProgressBar);
        availabilityGroup=findViewById(R.id.numberAvailabilityGroup);

        // Only approved bundles (status 3) check availability. Until the check returns, the
        // progress bar is shown.
        if(userBundle.status==3){
            availabilityBox.setVisibility(View.VISIBLE);
            availabilityProgress.setVisibility(View.VISIBLE);
            availabilityGroup.setVisibility(View.GONE);
            availabilityText=findViewById(R.id.numberAvailabilityText);
            // The text is set in advance while the progress bar shows; showAvailability replaces
            // it once the search returns.
            availabilityText.setText(getString(R.string.congrats_still_avail,PhoneFormatter.formatNumber(userBundle.pendingNumber)));
            PhonerClient.getInstance()
                    .getCountries(this,
                            this::checkNumberAvailability,
                            error -> { availabilityProgress.setVisibility(View.GONE); showError(error); });
        }else
            availabilityBox.setVisibility(View.GONE);
    }

    private void showError(PhonerError error){
        ErrorHandler.showError(this,error);
    }

    private void checkNumberAvailability(PhonerObject resp) {
        // findCountry has to run first because isLocalAddressRequired reads the country field it
        // sets.
        findCountry(resp);

        boolean addressRequired=isLocalAddressRequired();
        PhonerClient.numbers()
                .searchNumbers(
                        this,
                        this.userBundle.country,
                        "",
                        "",
                        this.userBundle.numberType,
                        this.userBundle.pendingNumber,
                        addressRequired,
                        false,
                        false,
                        response->onAvailabilityLoaded(response),
                        error-> onCheckError(error)
                );
    }

    private void findCountry(PhonerObject response){
        GetCountriesResponse countries=new GetCountriesResponse(response);
        // No break: when several countries share the code the last one wins; with no match the
        // field keeps its earlier value.
        for (int i = 0; i < countries.countries.items.length; i++) {
            if (countries.countries.items[i].country.equals(userBundle.country)) {
                country = countries.countries.items[i];
            }
        }
    }

    private void addAttributeRow(AttributeRowContainer rowContainer,String name,String value) {
        // The row is inflated without attaching to the container and then added by hand, with a
        // generated id so each added row has its own id.
        ConstraintLayout attributeView = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.rc_attribute_item, rowContainer.getContainer(), false);
        attributeView.setId(View.generateViewId());
        rowContainer.getContainer().addView(attributeView);
        TextView attributeName = attributeView.findViewById(R.id.fieldName);
        TextView attributeValue = attributeView.findViewById(R.id.fieldValue);
        TextView proven=attributeView.findViewById(R.id.proven);
        // Bundle detail rows never show the proven label.
        proven.setVisibility(View.GONE);
        attributeName.setText(name);
        attributeValue.setText(value);
        rowContainer.add(attributeView);
    }

    /**
     * Turns an id into a label: "first_name" splits into "first" and "name", each goes through
     * TextHelper.formatLabel, and they are joined with one space.
     */
    private String formatLabel(String value){
        String[] chunks=value.split("_");
        for (int i = 0; i < chunks.length; i++) {
            chunks[i]= TextHelper.formatLabel(chunks[i]);
        }
        return TextUtils.join(" ", chunks);
    }

    private void populateAttributes() {
        ConstraintLayout attributesBox = findViewById(R.id.attributesBox);
        TextView dateAdded = findViewById(R.id.createDate);

        // createDate is parsed as a millisecond timestamp; a non-numeric string makes
        // Long.parseLong throw and onCreate fails.
        Date date = new Date(Long.parseLong(userBundle.createDate));
        dateAdded.setText(getString(R.string.created_at, TextHelper.formatDate(date.getTime())));

        AttributeRowContainer rowContainer=new AttributeRowContainer(attributesBox,dateAdded);
        for (int i = 0; i < userBundle.endUserInfo.attributes.length; i++) {
            Attribute attribute = userBundle.endUserInfo.attributes[i];
            String name = attribute.getId();
            String value = attribute.getValue();
            addAttributeRow(rowContainer,formatLabel(name),value);
        }

        String addressName="Address";
        String value="";
        // Collects an address from each document that has an addressId attribute and whose address
        // PhoneFormatter can find. From the second address on, entries are separated by a blank
        // line and the label becomes "Addresses"; with two such documents the row shows both
        // blocks under "Addresses".
        if(userBundle.documents.length!=0) {
            for (int j = 0; j < userBundle.documents.length; j++) {
                Attribute attrAddress=userBundle.documents[j].findAttribute("addressId",null);
                if(attrAddress!=null){
                    AddressesResponse.Address address=PhoneFormatter.findAddress(attrAddress.getValue());
                    if(address==null)
                        continue;
                    if(!value.isEmpty()){
                        value+="\n\n";
                        addressName="Addresses";
                    }

                    value += TextHelper.formatAddress(address);
                }
            }
        }
        // The bundle's own addressId is used only when no document gave an address; no row is
        // added when nothing was found.
        if(value.isEmpty() && !this.userBundle.addressId.isEmpty()){
            AddressesResponse.Address address=PhoneFormatter.findAddress(this.userBundle.addressId);
            if(address!=null){
                value += TextHelper.formatAddress(address);
            }
        }

        if(!value.isEmpty())
            addAttributeRow(rowContainer,addressName,value);
    }

    private void populateDocuments() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        ConstraintLayout documentsBox = findViewById(R.id.documentsBox);
        // With no documents the whole section is hidden and no rows are built.
        if (userBundle.documents.length == 0) {
            documentsBox.setVisibility(View.GONE);
            return;
        }

        AttributeRowContainer rowContainer=new AttributeRowContainer(documentsBox,findViewById(R.id.documentsTitle));
        for(int i=0;i< userBundle.documents.length;i++){
            ServerDocument document=userBundle.documents[i];
            ConstraintLayout item = (ConstraintLayout) inflater.inflate(R.layout.rc_document_item, documentsBox, false);
            item.setId(View.generateViewId());
            documentsBox.addView(item);

            rowContainer.add(item);
            TextView documentName = item.findViewById(R.id.documentDisplayName);
            ImageView displayImage = item.findViewById(R.id.documentDisplayImage);
            ImageButton clearDocument = item.findViewById(R.id.clearDocument);
            LinearLayout attributeLayout = item.findViewById(R.id.documentAttributesLayout);
            View line = item.findViewById(R.id.line);


            documentName.setText(document.getName());

            String iconKey=document.getType();

            displayImage.setImageResource(PhoneFormatter.getDocumentIcon(iconKey));
            // Each row is display-only: INVISIBLE keeps the divider's space in the layout, and the
            // clear button and attribute list are removed from view.
            line.setVisibility(View.INVISIBLE);
            clearDocument.setVisibility(View.GONE);
            attributeLayout.removeAllViews();
            attributeLayout.setVisibility(View.GONE);
        }

    }

    private void showVerificationDialog() {
        // This one progress dialog is passed through the whole fix chain and is dismissed either
        // on an error or after the requirements load.
        final Dialog loader= DialogUtils.showProgress(this);

        runUserVerification(loader);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_verification_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userBundle= getIntent().getParcelableExtra("bundle");

        // Without a bundle the activity closes at once, since every section reads userBundle.
        if(userBundle==null){
            finish();
            return;
        }

        setTitle(userBundle.description);

        setupStatus();
        // The availability check runs in the background, so the attribute and document sections
        // are built while it is still loading.
        setupNumberAvailability();

        populateAttributes();
        populateDocuments();
    }
}
