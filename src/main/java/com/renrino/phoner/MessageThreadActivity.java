/*
 * Drives one conversation screen between the user's number and another address: it shows the
 * message list, sends texts and picture messages, and lets the user block, call, delete or pick
 * messages. Sends go through PhonerClient. Each one first adds a pending row to the adapter, and
 * its success or failure callback then settles that row by its position and clears the shared
 * sending flag. Broadcast receivers are registered in onResume and removed in onPause, so exports,
 * resends and call requests reach the screen only while it is in the foreground. Addresses
 * containing "+p" get no options menu, so every menu helper checks optionsMenu for null first.
 */
package com.renrino.phoner;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.transition.ChangeBounds;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.adapters.MessageThreadAdapter;
import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.databinding.ActivityMessageThreadBinding;
import com.renrino.phoner.dialogs.DialogDeleteConversationConfirm;
import com.renrino.phoner.helpers.AdsHelper;
import com.renrino.phoner.helpers.DeviceHelper;
import com.renrino.phoner.helpers.StickyAdLoader;
import com.renrino.phoner.library.ContactLookup;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.number_verification.NumberVerificationActivity;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.utils.FileUtils;
import com.renrino.phoner.utils.BuildUtils;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.AddressType;
import com.renrino.phonerengine.ErrorCode;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.ViewUtils;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.text.EditableTextWatcher;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.singular.sdk.Singular;
import com.vanniktech.emoji.EmojiEditText;

import kotlin.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageThreadActivity extends BaseActivity implements MessageThreadAdapter.Callback {
	private MessageThreadAdapter adapter;
	private ActivityMessageThreadBinding binding;
	/**
	 * True from the start of a send until its success or failure callback. onSendClick reads it to
	 * keep a second picture message from starting while one is still in flight.
	 */
	private boolean sending = false;

	private LinearLayoutManager layoutManager;
	/**
	 * Filled in onCreateOptionsMenu in a fixed order and scanned by setMenuItemsVisible. It stays
	 * empty for "+p" addresses, where no menu is inflated.
	 */
	private List<MenuItem> menuItems = new ArrayList<>();
	private ImageView removeAttachmentButton;
	/**
	 * Read from the "otherNumber" extra in onCreate. Every send, block, call and lookup in this
	 * screen targets it.
	 */
	private String otherNumber;
	private ImageButton attachButton;
	private boolean followLatest = true;
	private boolean selectionMode = false;
	TextView titleText;
	TextView subtitleText;
	private ImageButton sendButton;
	private Menu optionsMenu;
	private MaterialCardView attachmentCard;
	private ImageView attachmentImage;
	private EmojiEditText messageEditText;
	/**
	 * Set from the contact lookup in onCreate and may become null there. getDisplayName falls back
	 * to the formatted number when it is null or empty.
	 */
	private String contactName = "";
	/**
	 * Cached copy of whether otherNumber is in the SDK's blocked set, refreshed by
	 * updateBlockMenuItem. The block menu item reads it to choose between block and unblock.
	 */
	private boolean blocked = false;
	private Dialog progressDialog;
	/**
	 * First fully visible row captured by saveScrollPosition. restoreScrollPosition consumes it
	 * and resets it to 0.
	 */
	private int savedFirstVisible = 0;
	/**
	 * Last top row whose date was put in the floating label, so onScrolled only reformats the
	 * label when the top row changes.
	 */
	private int lastTopPosition = 0;
	private final BroadcastReceiver exportRecordingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only for this action, but the check still drops any
			// intent that has no matching action.
			if (intent.getAction() == null || !intent.getAction().equals("com.renrino.phoner.exportRecording")) {
				return;
			}
			final String mediaString = intent.getStringExtra("mediaString");
			final String recordingName = intent.getStringExtra("recordingName");
			if (mediaString == null) {
				return;
			}
			// The save is wrapped in a Runnable so the same work can run right away or after the
			// permission request.
			Runnable callback = () -> saveRecording(recordingName, mediaString);
			// Under scoped storage the save goes ahead without asking for the write permission.
			// Older systems request it first, and the callback rechecks the grant before saving.
			if (BuildUtils.isScopedStorage()) {
				callback.run();
			} else {
				requestPermission(null,
				   Manifest.permission.WRITE_EXTERNAL_STORAGE,
				   () -> withStoragePermission(callback));
			}
		}

		private void saveRecording(String recordingName, String mediaString) {
			// A missing name falls back to "File". A non-empty result from FileUtils is treated as
			// an error text and shown in a dialog; an empty result means the save succeeded.
			String fileName = recordingName == null ? "File" : recordingName;
			String result = FileUtils.saveToDownloads(MessageThreadActivity.this, fileName, mediaString);
			if (TextHelper.isNotEmpty(result)) {
				DialogUtils.showMessage(MessageThreadActivity.this, result, null);
			} else {
				Toast.makeText(MessageThreadActivity.this, com.renrino.phoner.R.string.file_saved, Toast.LENGTH_SHORT).show();
			}
		}

		private void withStoragePermission(Runnable callback) {
			// The callback runs only if the permission is actually granted. A denial therefore
			// ends silently, with no save and no message.
			if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				callback.run();
			}
		}
	};
	/**
	 * Same flow as the recording export, but for the image extras. A missing name falls back to
	 * "Image", and a different success toast is shown.
	 */
	private final BroadcastReceiver exportImageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null || !intent.getAction().equals("com.renrino.phoner.exportImage")) {
				return;
			}
			final String imageFile = intent.getStringExtra("imageFile");
			final String imageName = intent.getStringExtra("imageFName");
			if (imageFile == null) {
				return;
			}
			Runnable callback = () -> saveImage(imageName, imageFile);
			if (BuildUtils.isScopedStorage()) {
				callback.run();
			} else {
				requestPermission(null,
				   Manifest.permission.WRITE_EXTERNAL_STORAGE,
				   () -> withStoragePermission(callback));
			}
		}

		private void saveImage(String imageName, String imageFile) {
			String fileName = imageName == null ? "Image" : imageName;
			String result = FileUtils.saveImage(MessageThreadActivity.this, fileName, imageFile);
			if (TextHelper.isNotEmpty(result)) {
				DialogUtils.showMessage(MessageThreadActivity.this, result, null);
			} else {
				Toast.makeText(MessageThreadActivity.this, com.renrino.phoner.R.string.picture_saved, Toast.LENGTH_SHORT).show();
			}
		}

		private void withStoragePermission(Runnable callback) {
			if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				callback.run();
			}
		}
	};
	/**
	 * Fires for the makePhoneCall broadcast and calls the current conversation's number. The
	 * keyboard is hidden so it does not cover the call screen.
	 */
	private final BroadcastReceiver makeCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MessageThreadActivity.this.makeCall(otherNumber);
			DialogUtils.hideKeyboard(MessageThreadActivity.this);
		}
	};
	private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null || !intent.getAction().equals("com.renrino.phoner.errorAsync"))
				return;
			final String errorMessage = intent.getStringExtra("error");
			// Only error text containing that code gets the carrier-rejected-spam dialog. Any
			// other async error is ignored by this receiver.
			if (TextHelper.isNotEmpty(errorMessage) && errorMessage.contains("4770")) {
				DialogUtils.showMessage(MessageThreadActivity.this, com.renrino.phoner.R.string.error_carrier_rejected_spam, null);
			}
		}
	};
	private final BroadcastReceiver resendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null || !intent.getAction().equals("com.renrino.phoner.resendMessage")) {
				return;
			}
			final String message = intent.getStringExtra("message");
			// A non-empty message is resent to the same other number through the normal text path,
			// which adds a new pending row. An empty or missing one shows a generic send error
			// instead.
			if (TextHelper.isNotEmpty(message)) {
				MessageThreadActivity.this.sendText(otherNumber, message);
			} else {
				DialogUtils.showMessage(MessageThreadActivity.this, com.renrino.phoner.R.string.error_sending_message, null);
			}
		}
	};
	private MessageThreadViewModel viewModel;

	private void openVpnPromo(View view) {
		// Builds a view intent for a store listing and restricts it to the store app's package, so
		// the listing opens there instead of in a browser.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.vpnapp"));
		intent.setPackage("com.android.vending");

		startActivity(intent);
	}

	/**
	 * Returns null in place of Unit because the Kotlin caller ignores the value. When loaded, the
	 * house ad replaces whatever the ad container held, including the promo added by
	 * setupStickyAds.
	 */
	private Unit showStickyHouseAd(Boolean loaded) {
		if (loaded) {
			binding.layoutAds.removeAllViews();
			AdsHelper.showHouseAd(binding.layoutAds);
		}
		return null;
	}

	private void setupStickyAds() {
		timber.log.Timber.d("Setting up sticky ads");
		// When sticky ads are turned off, the container is emptied and collapsed so it takes no
		// space.
		boolean stickyAdsEnabled = AdsHelper.stickyAdsEnabled();
		if (!stickyAdsEnabled) {
			binding.layoutAds.removeAllViews();
			binding.layoutAds.setVisibility(View.GONE);
			return;
		} else {
			binding.layoutAds.setVisibility(View.VISIBLE);
		}
		// Already holding children means the ads were set up earlier, for example in onCreate
		// before onResume calls this again, so nothing is loaded twice.
		if (binding.layoutAds.getChildCount() > 0) {
			return;
		}
		if (binding.layoutAds.getChildCount() == 0) {
			// The promo fills the container at once. onStickyAdResult may later swap it for a
			// house ad once StickyAdLoader reports a result.
			AdsHelper.showVpnPromo(binding.layoutAds, view -> {
				openVpnPromo(view);
			});
			new StickyAdLoader().load(this, this::onStickyAdResult);
		}
	}

	/**
	 * The extras set here use the keys onCreate reads: "otherNumber" for the conversation and
	 * "checkReview" to decide whether to check the review prompt on open.
	 */
	public static Intent createIntent(Context context, String myNumber, String otherPartyNumber,
									  boolean reviewPrompt) {
		Intent intent = new Intent(context, MessageThreadActivity.class);
		intent.putExtra("myNumber", myNumber);
		intent.putExtra("otherNumber", otherPartyNumber);
		intent.putExtra("checkReview", reviewPrompt);
		return intent;
	}

	/**
	 * Switches the composer into picture mode: the attachment card replaces the text box, and the
	 * attach button is disabled until the attachment is removed or sent. The image is decoded
	 * scaled to a 250 dp bound, so a full-size photo is not loaded for the preview.
	 */
	private void showAttachmentPreview() {
		attachmentCard.setVisibility(View.VISIBLE);
		messageEditText.setVisibility(View.GONE);
		DialogUtils.setButtonEnabled(this, attachButton, false, com.renrino.phoner.R.drawable.ic_photo_camera);
		Bitmap bmp = DialogUtils.decodeScaledBitmap(attachmentFile.getAbsolutePath(), PhoneFormatter.dpToPx(250));
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
		attachmentImage.setImageDrawable(drawable);
	}

	/**
	 * Removes the number from the SDK's local blocked set before updateBlockMenuItem recomputes
	 * blocked from that set, so the menu title flips back to "block".
	 */
	private void onUnblockSuccess(PhonerObject response) {
		DialogUtils.showDialog(this,
					   this.getString(com.renrino.phoner.R.string.dialog_unblock_success),
					   null,
					   "",
					   this.getString(com.renrino.phoner.R.string.dismiss));
		PhonerSdk.getBlockedNumbers().remove(otherNumber);
		this.updateBlockMenuItem();
		this.hideProgress();
	}

	/**
	 * Shows the progress dialog first. Both the success and failure callbacks dismiss it.
	 */
	private void unblockNumber() {
		this.showProgress();
		Analytics.logEvent("UnblockNumber", null);
		PhonerClient.blocking().unblock(this,
										 otherNumber,
										 this::onUnblockSuccess,
										 this::onUnblockFailed);
	}

	private void onUnblockFailed(PhonerError error) {
		DialogUtils.showMessage(MessageThreadActivity.this,
					   MessageThreadActivity.this.getString(com.renrino.phoner.R.string.dialog_unblock_failed),
					   null);
		this.hideProgress();
	}

	/**
	 * A new adapter is made on every call. Any adapter already attached is released before it is
	 * replaced, so it does not keep running alongside the new one.
	 */
	private void setupAdapter(RecyclerView list) {
		adapter = new MessageThreadAdapter(getMyNumber(), otherNumber, this);
		if (list.getAdapter() != null) {
			((MessageThreadAdapter) list.getAdapter()).release();
		}
		list.setAdapter(adapter);
	}

	/**
	 * Shared by text and picture failures. It clears the sending flag so the user can try again
	 * and marks the pending row at position with the error code. ErrorHandler then reacts to the
	 * error.
	 */
	private void markSendFailed(int position, String toNumber, String message, PhonerError error) {
		sending = false;
		adapter.markFailed(position, error.getCode());
		adapter.setSending(false);
		ErrorHandler.handleSendError(this, toNumber, true, message, error);
	}

	private void onMessageSent(String toNumber) {
		AccountManager.getInstance().incrementSentCount();

		// The review prompt is checked first. The interstitial below is shown only if no review
		// dialog appeared, so the two never stack.
		boolean dialogShown = DialogUtils.checkReviewPrompt(this);
		// The first-message events fire once per account, and never for a conversation with the
		// assistant address.
		if (!AccountManager.getInstance().isFirstMessageSent() && !toNumber.contains("+p:Assistant")) {
			AccountManager.getInstance().setFirstMessageSent();
			Singular.event("FirstMessage");
			Singular.event("SKEngageFirstText");
			Analytics.logEvent("FirstText", null);
			Analytics.logEvent("SKEngageFirstText", null);
		}
		if (!dialogShown) {
			if (AdsHelper.shouldShowInterstitial()) {
				AdsHelper.showInterstitial(this);
			}
		}

		sending = false;
		adapter.setSending(false);
		DialogUtils.setButtonEnabled(this, attachButton, true, com.renrino.phoner.R.drawable.ic_photo_camera);
	}

	/**
	 * The attachment card is hidden while sending, but attachmentFile stays set until the server
	 * answers. onMmsFailed can then show the same file again for another try.
	 */
	private void sendMms(String toNumber) {
		sending = true;
		adapter.setSending(true);
		attachmentCard.setVisibility(View.GONE);
		removeAttachmentButton.setVisibility(View.VISIBLE);
		messageEditText.setVisibility(View.VISIBLE);
		// Adds a placeholder row with a loading label and remembers its position, so onMmsFailed
		// can mark exactly that row as failed.
		final int position = adapter.addPendingMessage(PhoneFormatter.getResString(com.renrino.phoner.R.string.loading_image), attachmentType);
		binding.listMessages.scrollToPosition(adapter.getItemCount() - 1);
		PhonerClient.messages().sendMms(
											  this,
											  getMyNumber(),
											  toNumber,
											  new File(attachmentFile.getPath()),
											  attachmentType,
											  (res) -> onMmsSent(toNumber, res),
											  (error) -> onMmsFailed(position, toNumber, error));
	}

	private void onMmsSent(String toNumber, PhonerObject mmsResponse) {
		// The local attachment file is deleted only after the server accepted it. A failure to
		// delete is ignored.
		File fileToDelete = attachmentFile;
		if (fileToDelete != null) {
			try {
				fileToDelete.delete();
			} catch (Exception ignored) {
			}
		}
		Analytics.logEvent("Sent_MMS_Success", null);
		// Clearing attachmentFile returns onSendClick to the text path for the next tap.
		attachmentFile = null;
		attachmentCard.setVisibility(View.GONE);
		removeAttachmentButton.setVisibility(View.VISIBLE);
		messageEditText.setVisibility(View.VISIBLE);
		onMessageSent(toNumber);
	}

	/**
	 * Puts the attachment card back and hides the text box, so the same picture is ready to send
	 * again. The failed row is marked with an empty message body.
	 */
	private void onMmsFailed(int position, String toNumber, PhonerError error) {
		Analytics.logEvent("Sent_MMS_Failed", null);
		removeAttachmentButton.setVisibility(View.VISIBLE);
		attachmentCard.setVisibility(View.VISIBLE);
		messageEditText.setVisibility(View.GONE);
		markSendFailed(position, toNumber, "", error);
	}

	private void blockNumber() {
		this.showProgress();
		Analytics.logEvent("BlockNumber", null);
		PhonerClient.blocking().block(this, otherNumber, new com.android.volley.Response.Listener<PhonerObject>() {

			// Lets the user undo a block from the success dialog by going straight into
			// unblockNumber.
			private void onUnblockConfirmed(DialogInterface dialog, int which) {
				MessageThreadActivity.this.unblockNumber();
			}

			@Override
			public void onResponse(PhonerObject response) {
				new MaterialAlertDialogBuilder(MessageThreadActivity.this)
						.setMessage(com.renrino.phoner.R.string.dialog_block_success)
						.setPositiveButton(
								MessageThreadActivity.this.getString(
										com.renrino.phoner.R.string.unblock_number,
										""
								),
								this::onUnblockConfirmed
						)
						.setNegativeButton(com.renrino.phoner.R.string.dismiss, null)
						.setCancelable(false)
						.show();
				// Adds the number to the local blocked set so updateBlockMenuItem sees it as
				// blocked and switches the menu title to "unblock".
				PhonerSdk.getBlockedNumbers().add(MessageThreadActivity.this.otherNumber);
				MessageThreadActivity.this.updateBlockMenuItem();
				MessageThreadActivity.this.hideProgress();
			}
		}, (error) -> {
			this.onBlockFailed(error);
		});
	}

	private void onSendClick(View view) {
		Analytics.logEvent("SendMessageTap", null);
		boolean userHasNumber = PhoneFormatter.hasNumber();
		// Conversations with the assistant can send even when the user has no number of their own.
		// Anything else without a number shows the number-required dialog.
		boolean chatWithAssistant = ViewUtils.indexOfType(otherNumber, AddressType.ASSISTANT) != -1;
		if (!userHasNumber && !chatWithAssistant) {
			DialogUtils.showNumberRequired(MessageThreadActivity.this, PhoneFormatter.getNumberRequiredReason());
			return;
		}
		// The body comes from the view model, which the text watcher keeps in step with the edit
		// box, not from the view itself.
		String body = viewModel.getMessageText();
		// A body of only whitespace counts as empty. It is rejected unless an attachment is set,
		// in which case the picture is sent and any typed text is not.
		if (body.trim().length() == 0 && attachmentFile == null) {
			Toast.makeText(MessageThreadActivity.this, getString(com.renrino.phoner.R.string.empty_message), Toast.LENGTH_SHORT).show();
			return;
		}
		if (attachmentFile != null) {
			// The attachment stays set until the server accepts it, so a tap while it is on its
			// way would send it again.
			if (!sending) sendMms(otherNumber);
		} else {
			sendText(otherNumber, body);
		}
	}

	/**
	 * Works only in selection mode and only with at least one selected id. The selected positions
	 * are read before the confirmation dialog opens, so the dialog acts on the selection as it was
	 * when delete was tapped.
	 */
	private void deleteSelectedMessages() {
		if (!selectionMode) return;
		final String[] ids = adapter.getSelectedIds();
		final long[] positions = adapter.getSelectedPositions();
		if (ids == null || ids.length <= 0) return;
		DialogUtils.showConfirmationDialog(MessageThreadActivity.this,
							 this.getString(com.renrino.phoner.R.string.dialog_delete_messages),
							 new Runnable() {

								 private void onDeleteFailed(PhonerError error) {
									 DialogUtils.showMessage(MessageThreadActivity.this,
												 MessageThreadActivity.this.getString(com.renrino.phoner.R.string.dialog_messages_deleted_failed),
												 this::clearSelection);
								 }

								 // Reloading the adapter brings back rows that were removed
								 // locally before the server refused the delete.
								 private void clearSelection() {
									 adapter.reload();
								 }

								 @Override
								 public void run() {
									 // Leaves selection mode without animation, then removes the
									 // rows from the list at once. The server delete runs after
									 // that, and only a failure is reported.
									 setSelectionModeInternal(false, false);
									 adapter.removeItems(positions);
									 PhonerClient.messages().deleteMessages(MessageThreadActivity.this,
																		 ids,
																		 message -> {
																		 },
																		 this::onDeleteFailed);
								 }
							 },
							 null);
	}

	private void setSelectionMode(boolean select) {
		setSelectionModeInternal(select, true);
	}

	/**
	 * Does nothing until both the menu and the adapter exist, so calls from onPause or finish
	 * before the menu is built have no effect.
	 */
	private void setSelectionModeInternal(boolean select, boolean animate) {
		if (optionsMenu == null) return;
		if (adapter == null) return;
		selectionMode = select;
		// With inverse true, the cancel item takes the value of select and every other item the
		// opposite. Entering selection mode therefore shows only cancel, and leaving it shows the
		// normal items again.
		setMenuItemsVisible(select, true, com.renrino.phoner.R.id.menu_cancel_delete);
		RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) binding.layoutList.getLayoutParams();
		if (selectionMode) {
			this.adapter.enterSelectionMode(animate);
			// In selection mode the list is aligned to the top of the app bar instead of below it.
			// Outside it the BELOW rule comes back, and each branch removes the other rule so the
			// two never both apply.
			parms.addRule(RelativeLayout.ALIGN_TOP, binding.appBar.getId());
			parms.removeRule(RelativeLayout.BELOW);
		} else {
			adapter.exitSelectionMode(animate);
			parms.addRule(RelativeLayout.BELOW, binding.appBar.getId());
			parms.removeRule(RelativeLayout.ALIGN_TOP);
		}
		binding.layoutList.setLayoutParams(parms);

	}

	private void sendText(String toNumber, String message) {
		sending = true;
		DialogUtils.setButtonEnabled(this, attachButton, false, com.renrino.phoner.R.drawable.ic_photo_camera);
		adapter.setSending(true);
		// The pending row's position is captured now and passed to the failure callback, so that
		// row can be marked failed even if more rows were added since.
		final int position = adapter.addPendingMessage(message);
		// Clearing the box also reaches onMessageTextChanged through the watcher set in onCreate,
		// so the view model's text is emptied too.
		messageEditText.setText("");
		binding.listMessages.scrollToPosition(adapter.getItemCount() - 1);
		PhonerClient.messages().sendText(
											 this,
											 getMyNumber(),
											 toNumber,
											 message,
											 (res) -> onTextSent(toNumber, res),
											 (error) -> onTextFailed(position, toNumber, message, error));
	}

	private void onTextSent(String toNumber, PhonerObject textResponse) {
		Analytics.logEvent("Sent_Text_Success", null);
		onMessageSent(toNumber);
	}

	/**
	 * The attach button is re-enabled here because sendText disabled it. markSendFailed then
	 * resets the sending state and reports the error.
	 */
	private void onTextFailed(int position, String toNumber, String message, PhonerError error) {
		Analytics.logEvent("Sent_Text_Failed", null);
		DialogUtils.setButtonEnabled(this, attachButton, true, com.renrino.phoner.R.drawable.ic_photo_camera);
		markSendFailed(position, toNumber, message, error);
	}

	private void makeCall(String number) {
		// Addresses containing "+p", in any case, are not phone numbers and cannot be called.
		if (number.toLowerCase().contains("+p")) {
			DialogUtils.showMessage(this, "Calling this number is not supported", null);
			return;
		}
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		try {
			// Numbers without a leading + are read in the default region. Both an invalid result
			// and a parse exception lead to the same hint about the missing country code.
			Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(number, PhoneFormatter.getDefaultRegion());
			if (phoneNumberUtil.isValidNumber(parsedNumber)) {
				// valid number
				String finalNumber = PhoneFormatter.toDialableNumber(number);
				PhoneFormatter.placeCall(finalNumber, this);
			} else {
				DialogUtils.showMessage(this,
							   "Invalid Number. Are you missing a + and country code?",
							   null);
			}
		} catch (NumberParseException ex) {
			DialogUtils.showMessage(this,
						   "Invalid Number. Are you missing a + and country code?",
						   null);
		}
	}

	/**
	 * For each stored menu item, a matching id gets visible. With inverse set, every item that
	 * does not match gets the opposite. For example, (false, false, cancel) hides only cancel,
	 * while (true, true, cancel) shows cancel and hides the other six. Nothing happens if no ids
	 * are given or the menu has not been built.
	 */
	void setMenuItemsVisible(boolean visible, boolean inverse, int... menuItems) {
		if (menuItems == null) return;
		if (menuItems.length == 0) return;
		if (this.menuItems.size() == 0) return;
		for (int i = 0; i < this.menuItems.size(); i++) {
			boolean shown = false;
			MenuItem item = this.menuItems.get(i);
			int id = item.getItemId();
			for (int j = 0; j < menuItems.length; j++) {
				if (id == menuItems[j]) {
					item.setVisible(visible);
					shown = true;
				}
			}
			if (!shown && inverse) item.setVisible(!visible);
		}
	}

	void showProgress() {
		// Returns early if a progress dialog is already up, so repeated calls do not stack
		// dialogs.
		if (progressDialog != null && progressDialog.isShowing()) return;
		progressDialog = DialogUtils.showProgress(this);
	}

	String getDisplayName() {
		String result = contactName != null && !contactName.isEmpty() ? contactName : PhoneFormatter.formatNumber(
				otherNumber);
		return result;
	}

	private void updateBlockMenuItem() {
		if (optionsMenu == null) return;
		// Reads the SDK's blocked set each time, so the title follows block and unblock made
		// anywhere. The display name is passed into the title string.
		blocked = PhonerSdk.getBlockedNumbers().contains(otherNumber);
		String name = getDisplayName();
		optionsMenu.findItem(com.renrino.phoner.R.id.menu_block_number)
				.setTitle(getString(blocked ? com.renrino.phoner.R.string.unblock_number : com.renrino.phoner.R.string.block_number,
									   name));
	}

	private void onBlockFailed(PhonerError error) {
		DialogUtils.showMessage(MessageThreadActivity.this,
					   MessageThreadActivity.this.getString(com.renrino.phoner.R.string.dialog_block_failed),
					   null);
		this.hideProgress();
	}

	public void hideProgress() {
		// The field is cleared only when the dialog was showing. A dialog that is not showing
		// stays in the field.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void updateCallMenuItem() {
		if (optionsMenu == null) return;
		String name = getDisplayName();
		MenuItem item = optionsMenu.findItem(com.renrino.phoner.R.id.menu_make_call);
		item.setTitle(getString(com.renrino.phoner.R.string.call_number, name));
		// The call item is only ever hidden here: it is hidden when the user has no number or when
		// calls are turned off by the feature flag.
		if (!PhoneFormatter.hasNumber()) {
			item.setVisible(false);
		}
		if (!FeatureFlags.callsEnabled) {
			item.setVisible(false);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Selection mode is left before the finish transition, so the list layout and menu are
		// back in their normal state.
		this.setSelectionMode(false);
		applyFinishTransition();
	}

	@Override
	public void restoreScrollPosition() {
		if (layoutManager == null)
			return;
		// Jumps back to the row saved by saveScrollPosition, then resets the saved value to 0 so
		// an old position is not used again.
		layoutManager.scrollToPosition(savedFirstVisible);
		savedFirstVisible = 0;
	}

	private void setupList() {
		setupListWithDelay(0);
	}

	/**
	 * With a delay, the list is made invisible, the adapter is attached after the delay, and the
	 * list then fades back in over 200 ms. A delay of zero or less attaches the adapter at once.
	 */
	private void setupListWithDelay(long delay) {
		final RecyclerView list = binding.listMessages;
		Runnable setAdapter = () -> setupAdapter(list);
		if (delay <= 0) {
			setAdapter.run();
		} else {
			list.setAlpha(0f);
			Handler mHandler = new Handler();
			mHandler.postDelayed(() -> {
				setAdapter.run();
				list.animate()
						.alpha(1f)
						.setDuration(200);
			}, delay);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 43356 is the request code used when opening the delete-conversation confirmation. An OK
		// result closes this screen.
		if (requestCode == 43356) {
			if (resultCode == Activity.RESULT_OK)
				finish();
		} else if (requestCode == 3000) {
			// The reward flow started here returns under request code 7, which the next branch
			// handles.
			if (resultCode == 25000)
				startActivityForResult(NumberVerificationActivity.createRewardIntent(this), 7);
		} else if (requestCode == 7) {
			if (resultCode == Activity.RESULT_OK) {
				// After a successful reward flow, a top-up is requested only if the number is now
				// verified. Otherwise a generic error is shown.
				if (!DeviceHelper.isNumberVerified()) {
					DialogUtils.showMessage(MessageThreadActivity.this, com.renrino.phoner.R.string.error,
								   null);
				} else {
					PhonerClient.topups().request(null,
												   meta -> {
												   },
												   error -> onTopupFailure(error));
				}
			}
		} else if (requestCode == 10002) {
			if (data != null) {
				String numberPurchased = data.getStringExtra("numberPurchasedSuccess");
				boolean isFreeNumber = data.getBooleanExtra("isFreeNumber", false);
				// The purchased dialog and user refresh run only when both a purchased number and
				// the free-number flag came back. The refresh callbacks ignore the result.
				if (numberPurchased != null && isFreeNumber) {
					DialogUtils.showNumberPurchased(this, numberPurchased);
					PhonerClient.users().refreshUser(MessageThreadActivity.this,
										response -> {
										},
										error -> {
										});
					Analytics.logEvent("FreeUserRestrictMessageUpgradeSuccess", null);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void onTopupFailure(PhonerError error) {
		// The not-available-yet code is logged to analytics separately, but every top-up failure
		// is shown to the user.
		if (ErrorCode.TOPUP_NOT_AVAILABLE_YET.name().equals(error.getCode())) {
			Analytics.logEvent("FreeTextTopupNotAvailableYet", null);
		}
		ErrorHandler.showError(this, error);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves selection mode, and only a second back closes the screen.
		if (selectionMode) {
			setSelectionMode(false);
		} else {
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before the content view is set, which is why this runs
		// before setContentView.
		if (BuildUtils.supportsTransitions()) {
			this.getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
			ChangeBounds changeBounds = new ChangeBounds();
			changeBounds.setDuration(150);
			this.getWindow().setSharedElementEnterTransition(changeBounds);
			this.getWindow().setSharedElementExitTransition(changeBounds);
		}
		binding = ActivityMessageThreadBinding.inflate(getLayoutInflater());
		viewModel = new ViewModelProvider(this).get(MessageThreadViewModel.class);
		setContentView(binding.getRoot());
		Analytics.logEvent("ChatBoxShown", null);

		setSupportActionBar(binding.toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		this.titleText = binding.textTitle;
		this.subtitleText = binding.textSubtitle;
		this.attachButton = binding.buttonAttach;
		this.sendButton = binding.buttonSend;
		this.removeAttachmentButton = binding.buttonRemoveAttachment;
		this.attachmentCard = binding.cardAttachment;
		this.attachmentImage = binding.imageAttachment;
		this.messageEditText = binding.editMessage;
		binding.toolbar.setNavigationOnClickListener(this::onNavigateUp);
		this.otherNumber = getIntent().getStringExtra("otherNumber");
		// Contacts are loaded if needed before the title lookup below, which reads contact names.
		if (!PhoneFormatter.getApp().getContacts().isLoaded()) {
			PhoneFormatter.getApp().getContacts().load();
		}
		long timestamp = System.currentTimeMillis();
		// The conversation is marked read up to the current time as soon as it opens. A failure is
		// only logged to analytics.
		PhonerClient.conversations().markAsRead(null,
											 getMyNumber(),
											 otherNumber,
											 timestamp,
											 (res) -> {
											 },
											 error -> onMarkReadFailed(error));
		setupStickyAds();
		AdsHelper.preloadAds(this);
		sendButton.setOnClickListener(new AbstractClickListener(250L) {
			@Override
			public void onClicked(View v) {
				onSendClick(v);
			}
		});
		messageEditText.addTextChangedListener(new EditableTextWatcher(this::onMessageTextChanged));
		attachButton.setOnClickListener(this::onAttachClick);
		removeAttachmentButton.setOnClickListener(this::onRemoveAttachment);
		// "+p" addresses are split on ":" and their third part becomes the title. For example,
		// "+p:Assistant:Helper" shows "Helper", while "+p:Assistant" has only two parts and falls
		// back to the team name.
		if (this.otherNumber.toLowerCase().contains("+p")) {
			String[] addressParts = this.otherNumber.split(":");
			if (addressParts.length > 2 && addressParts[2] != null) {
				titleText.setText(addressParts[2]);
			} else {
				titleText.setText("Phoner Team");
			}
			titleText.setVisibility(View.VISIBLE);
			subtitleText.setVisibility(View.GONE);
		} else {
			String phoneDisplay = TextHelper.normalize(otherNumber, true);
			String name = PhoneFormatter.getContactName(phoneDisplay);
			contactName = name;
			// When a contact is found, the name is the title and the formatted number the
			// subtitle. Otherwise the number is shown in international format as the title alone.
			if (name != null) {
				titleText.setText(name);
				titleText.setVisibility(View.VISIBLE);
				phoneDisplay = PhoneFormatter.formatNumber(phoneDisplay);
				subtitleText.setText(phoneDisplay);
				subtitleText.setVisibility(View.VISIBLE);
			} else {
				PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
				try {
					Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(phoneDisplay, PhoneFormatter.getDefaultRegion());
					String number = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
					titleText.setText(number);
					titleText.setVisibility(View.VISIBLE);
					subtitleText.setVisibility(View.GONE);
				} catch (NumberParseException ex) {
					// On a parse failure the raw address is shown, and the subtitle's visibility
					// is left as the layout set it.
					titleText.setText(otherNumber);
				}
			}
		}

		followLatest = true;
		layoutManager = new LinearLayoutManager(MessageThreadActivity.this);
		// Stacking from the end pins the list to its newest, bottom messages when it opens.
		layoutManager.setStackFromEnd(true);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		binding.listMessages.setLayoutManager(layoutManager);
		binding.listMessages.setItemAnimator(null);
		binding.listMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {

			Runnable hideRunnable = () -> hideIndicator();

			private void hideIndicator() {
				binding.textDate.setVisibility(View.GONE);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
				// While the user drags, any pending hide is cancelled and the date label shows if
				// it has text. Any other scroll state schedules the label to hide 700 ms later.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					binding.textDate.removeCallbacks(hideRunnable);
					String text = binding.textDate.getText().toString().trim();
					if (!text.isEmpty()) {
						binding.textDate.setVisibility(View.VISIBLE);
					}
				} else {
					binding.textDate.postDelayed(hideRunnable, 700);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int topPosition = layoutManager.findFirstVisibleItemPosition();
				// The label is updated only when the top row changes to a real row inside the
				// adapter's range. This avoids formatting on every scroll pixel and avoids reading
				// out of range.
				if (lastTopPosition != topPosition && topPosition != -1 && topPosition < adapter.getItemCount()) {
					String label = TextHelper.formatDateLabel(adapter.getMessage(topPosition).getDate());
					binding.textDate.setText(label);
					lastTopPosition = topPosition;
				}

				final int lastPosition = layoutManager.findLastVisibleItemPosition();
				boolean scrollDownShown = binding.buttonScrollDown.getVisibility() == View.VISIBLE;
				// Reaching the last row tells the adapter the list is at the bottom and hides the
				// scroll-down button. Any other position shows the button.
				if (lastPosition == adapter.getItemCount() - 1) {
					adapter.setAtBottom(true);
					if (scrollDownShown) {
						binding.buttonScrollDown.setVisibility(View.GONE);
					}
				} else {
					adapter.setAtBottom(false);
					if (!scrollDownShown) {
						binding.buttonScrollDown.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		binding.buttonScrollDown.setOnClickListener(this::onScrollDownClick);
		binding.buttonDelete.setOnClickListener(this::onDeleteClick);
		androidx.core.view.ViewCompat.setElevation(binding.textDate, PhoneFormatter.dpToPx(6));

		// Marks this conversation as the active one. onPause clears it with nulls.
		ContactLookup.setActiveConversation(getMyNumber(), otherNumber);
		setupList();

		// Only the review prompt is checked here. Unlike after a send, no interstitial follows it.
		if (getIntent().getBooleanExtra("checkReview", false))
			DialogUtils.checkReviewPrompt(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only real numbers get the menu. For "+p" addresses optionsMenu stays null and menuItems
		// stays empty, which turns the menu helpers into no-ops.
		if (!otherNumber.toLowerCase().contains("+p")) {
			optionsMenu = menu;
			getMenuInflater().inflate(com.renrino.phoner.R.menu.message_detail_menu, menu);
			menuItems.add(menu.findItem(com.renrino.phoner.R.id.menu_cancel_delete));
			menuItems.add(menu.findItem(com.renrino.phoner.R.id.menu_get_info));
			menuItems.add(menu.findItem(com.renrino.phoner.R.id.menu_get_info2));
			menuItems.add(menu.findItem(com.renrino.phoner.R.id.menu_make_call));
			menuItems.add(menu.findItem(com.renrino.phoner.R.id.menu_block_number));
			menuItems.add(menu.findItem(com.renrino.phoner.R.id.menu_delete_conversation));
			menuItems.add(menu.findItem(com.renrino.phoner.R.id.menu_delete_messages));

			updateCallMenuItem();
			updateBlockMenuItem();
			// The cancel item starts hidden. With inverse false, the other items keep their
			// visibility.
			setMenuItemsVisible(false, false, com.renrino.phoner.R.id.menu_cancel_delete);
		} else {
			// pad out title so that the right side isn't covered
			int offset = 0;
			TypedValue tv = new TypedValue();
			// The right padding equals the theme's action bar height, or 0 if that attribute
			// cannot be resolved.
			if (getTheme().resolveAttribute(com.renrino.phoner.R.attr.actionBarSize, tv, true)) {
				offset = TypedValue.complexToDimensionPixelSize(tv.data,
																getResources().getDisplayMetrics());
			}
			titleText.setPadding(0, 0, offset, 0);
			subtitleText.setPadding(0, 0, offset, 0);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Deletes any attachment file that was picked but not sent, so it does not outlive the
		// screen.
		File fileToDelete = attachmentFile;
		if (fileToDelete != null) {
			try {
				fileToDelete.delete();
			} catch (Exception ignored) {
			}
			attachmentFile = null;
		}
		// clean up thread
		if (binding.listMessages.getAdapter() != null) {
			((MessageThreadAdapter)
					binding.listMessages.getAdapter()).release();
			// The released adapter is detached so the list no longer holds it.
			binding.listMessages.setAdapter(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == com.renrino.phoner.R.id.menu_make_call) {
			this.makeCall(otherNumber);
			DialogUtils.hideKeyboard(this);
		} else if (item.getItemId() == com.renrino.phoner.R.id.menu_delete_conversation) {
			this.startActivityForResult(DialogDeleteConversationConfirm.createIntent(
					this,
					getMyNumber(),
					this.otherNumber
			), 43356);
		} else if (item.getItemId() == com.renrino.phoner.R.id.menu_get_info ||
				item.getItemId() == com.renrino.phoner.R.id.menu_get_info2) {
			// The first two characters of the address are dropped before it is passed to the
			// lookup screen.
			this.startActivity(LookupDetailsActivity.createIntent(
					this,
					this.otherNumber.substring(2)
			));
		} else if (item.getItemId() == com.renrino.phoner.R.id.menu_delete_messages) {
			this.setSelectionMode(true);
		} else if (item.getItemId() == com.renrino.phoner.R.id.menu_cancel_delete) {
			this.setSelectionMode(false);
		} else if (item.getItemId() == com.renrino.phoner.R.id.menu_block_number) {
			// Uses the cached blocked flag last refreshed by updateBlockMenuItem to choose between
			// block and unblock.
			if (!blocked) {
				this.blockNumber();
			} else {
				this.unblockNumber();
			}
		} else if (item.getItemId() == android.R.id.home) {
			DialogUtils.hideKeyboard(this);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing always leaves selection mode and pauses the adapter. Clearing the active
		// conversation and unregistering all five receivers mirrors onResume.
		this.setSelectionMode(false);
		if (binding.listMessages.getAdapter() != null) {
			((MessageThreadAdapter) binding.listMessages.getAdapter()).pause();
		}
		ContactLookup.setActiveConversation(null, null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.exportRecordingReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.exportImageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.makeCallReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.errorReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.resendReceiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateCallMenuItem();
		updateBlockMenuItem();
		// Runs each time the menu is about to show: titles are refreshed and the cancel item is
		// hidden again.
		this.setMenuItemsVisible(false, false, com.renrino.phoner.R.id.menu_cancel_delete);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each receiver gets the action its onReceive expects. They are removed again in onPause.
		IntentFilter exportFileIntent = new IntentFilter("com.renrino.phoner.exportRecording");
		IntentFilter exportImageIntent = new IntentFilter("com.renrino.phoner.exportImage");
		IntentFilter makeCallIntent = new IntentFilter("com.renrino.phoner.makePhoneCall");
		IntentFilter errorIntent = new IntentFilter("com.renrino.phoner.errorAsync");
		IntentFilter resendMessage = new IntentFilter("com.renrino.phoner.resendMessage");
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(this.exportRecordingReceiver, exportFileIntent);
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(this.exportImageReceiver, exportImageIntent);
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(this.makeCallReceiver, makeCallIntent);
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(this.errorReceiver, errorIntent);
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(this.resendReceiver, resendMessage);
		// Runs again on every resume. The child-count guard inside leaves ads already in place
		// untouched.
		setupStickyAds();
	}

	@Override
	public void saveScrollPosition() {
		if (layoutManager == null) return;
		// Stores the first completely visible row, or the layout manager's no-position value if
		// none is fully visible, for restoreScrollPosition.
		savedFirstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
	}

	private void onNavigateUp(View v) {
		onBackPressed();
	}

	private void onMarkReadFailed(PhonerError error) {
		Analytics.logEvent("FailedToMarkAsRead", null);
	}

	/**
	 * Keeps the view model's message text equal to the edit box on every change. onSendClick reads
	 * the body from here. Unit is returned because the watcher takes a Kotlin function.
	 */
	private Unit onMessageTextChanged(Editable s) {
		String stringContent = s.toString();
		viewModel.setMessageText(stringContent);
		return Unit.INSTANCE;
	}

	private void onAttachClick(View v) {
		pickAttachment();
	}

	/**
	 * Returns the composer to text mode and re-enables attaching, then deletes the picked file and
	 * clears attachmentFile so the next send goes down the text path.
	 */
	private void onRemoveAttachment(View v) {
		attachmentCard.setVisibility(View.GONE);
		messageEditText.setVisibility(View.VISIBLE);
		DialogUtils.setButtonEnabled(this, attachButton, true, com.renrino.phoner.R.drawable.ic_photo_camera);
		File fileToDelete = attachmentFile;
		if (fileToDelete != null) {
			try {
				fileToDelete.delete();
			} catch (Exception ignored) {
			}
			attachmentFile = null;
		}
	}

	private void onScrollDownClick(View view) {
		// Jumps to the newest row. The button is hidden at once instead of waiting for the scroll
		// callback.
		binding.listMessages.scrollToPosition(adapter.getItemCount() - 1);
		binding.buttonScrollDown.setVisibility(View.GONE);
	}

	@Override
	public void onAttachmentResult(Intent data) {
		// The base class handles the picked result first, and the preview then reads
		// attachmentFile.
		super.onAttachmentResult(data);
		showAttachmentPreview();
	}

	@Override
	public void onCameraResult() {
		super.onCameraResult();
		showAttachmentPreview();
	}

	private void onDeleteClick(View view) {
		deleteSelectedMessages();
	}

	/**
	 * Callback handed to StickyAdLoader in setupStickyAds. It forwards the loaded flag, so the
	 * house ad appears only when loading succeeded.
	 */
	public Unit onStickyAdResult(Boolean loaded) {
		showStickyHouseAd(loaded);
		return null;
	}
}
