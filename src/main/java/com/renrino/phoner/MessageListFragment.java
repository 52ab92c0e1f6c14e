/*
 * Shows the inbox of conversations for the local number in a RecyclerView, with swipe-to-delete,
 * an empty view, a new-chat prompt and an ad slot. The engine listener lives from
 * onActivityCreated to onDestroy. The host activity must implement MessageListFragmentListener; it
 * is held from onAttach to onDetach and receives new-chat, ad-click and number-selection requests.
 * updateMessageList builds or re-points the adapter and then syncs the empty view, buttons, prompt
 * and ad; the adapter reports back through onListChanged, onDeleteConversation and onBuyClick.
 * When FeatureFlags.newInboxLayout is on, a start button, a share button and the prompt replace
 * the older new-chat button.
 */
package com.renrino.phoner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.adapters.MessageListAdapter;
import com.renrino.phoner.controls.SwipeToDeleteCallback;
import com.renrino.phoner.databinding.MessageListBinding;
import com.renrino.phoner.dialogs.DialogDeleteConversationConfirm;
import com.renrino.phoner.helpers.AdsHelper;
import com.renrino.phoner.helpers.StickyAdLoader;
import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phoner.listeners.ConversationListener;
import com.renrino.phoner.listeners.ListChangeListener;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.ShareUtils;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.AddressType;
import com.renrino.phonerengine.PhonerEngine;
import com.renrino.phonerengine.PhonerEngineListener;
import com.renrino.phonerengine.ViewUtils;
import kotlin.Unit;

public class MessageListFragment extends OverlayInstructionFragment implements PhonerEngineListener, BuyClickListener, ConversationListener, ListChangeListener {
    /**
     * Set only by onAttach and cleared by onDetach; onNewChatTap and onStartChatTap use it without
     * a null check because their click handlers are attached only when it was non-null at view
     * creation.
     */
    private MessageListFragmentListener listener = null;

    /**
     * Created lazily by updateMessageList, so it stays null until a refresh runs with both a view
     * and a local number; onResume checks for that.
     */
    private MessageListAdapter  messageAdapter;
    /**
     * Non-null only between onCreateView and onDestroyView; methods that can run outside that
     * window check it before touching views.
     */
    public MessageListBinding binding = null;
    /**
     * Time in ms of the last successful ad placement; starting at zero means the first refreshAd
     * is never throttled.
     */
    private  long lastAdLoadTime = 0;
    /**
     * Held on the fragment rather than the view, so a dismissed prompt stays hidden when the view
     * is recreated.
     */
    private boolean promptDismissed = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The engine listener is registered here and removed in onDestroy, so the callbacks span the
        // whole fragment lifetime and not only the view's.
        PhonerEngine.getInstance().addListener(this);

        // updateMessageList itself also returns early while there is no local number or no
        // binding.
        if (AccountManager.getInstance().isLoggedIn()) {
            refreshMessageList();
        }

     }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MessageListFragmentListener) {
            listener = (MessageListFragmentListener) context;
        } else {
            // This fails fast on attach, so the later listener calls can assume a listener is
            // present until onDetach clears it.
            throw new RuntimeException(context + " must implement MessageListFragmentInteractionListener!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
    }

    @Override
    public void onDeleteConversation(int position) {
        // The position is used to look up the conversation. The result comes back to the hosting
        // activity under request code 43356, not to this fragment.
        String toNumber = messageAdapter.getConversation(position).contactNumber;
        String defaultNumber = PhoneFormatter.getLocalNumber();

        Intent intent = DialogDeleteConversationConfirm.createIntent(getContext(), defaultNumber, toNumber);
        requireActivity().startActivityForResult(intent, 43356);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        binding = MessageListBinding.inflate(inflater, container, false);

        DividerItemDecoration horizontalDividerItemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        horizontalDividerItemDecoration.setDrawable(requireContext().getDrawable(R.drawable.divider_chat_summary));
        binding.messageList.addItemDecoration(horizontalDividerItemDecoration);
        // The swipe callback passes the adapter position into onDeleteConversation; nothing is
        // removed here, deletion waits for the confirm dialog.
        SwipeToDeleteCallback itemTouchHelperCallback = new SwipeToDeleteCallback(requireContext(), this::onDeleteConversation);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(binding.messageList);

        // These handlers call the listener without checking it, so they are attached only when a
        // host listener is present.
        if (listener != null) {
            binding.newChatButton.setOnClickListener(v -> onNewChatTap(v));

            binding.startChatButton.setOnClickListener(v -> onStartChatTap(v));

            TextView tv = binding.dismissPromptLink;
            // OR-ing the flag keeps the view's existing paint flags and adds the underline.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            binding.dismissPromptLink.setOnClickListener(v -> onDismissPromptTap(v));
        }

        if (FeatureFlags.newInboxLayout) {
            binding.messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Scrolling down (dy > 0) shrinks the start button and scrolling up expands
                    // it; the state checks stop each scroll event from restarting the animation.
                    if (dy > 0){
                        if (binding.startChatButton.isExtended()) {
                            binding.startChatButton.shrink();
                        }
                    } else if (dy < 0){
                        if (!binding.startChatButton.isExtended()) {
                            binding.startChatButton.extend();
                        }
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            binding.shareNumberButton.setOnClickListener(v -> onShareNumberTap(v));
        }

        runPendingRunnables();

        return binding.getRoot();
    }

    private void onShareNumberTap(View v) {
        Context context = getContext();
        if (context != null) {
            ShareUtils.shareNumber(context,PhoneFormatter.getLocalNumber(), "");
        }
    }

    private void onDismissPromptTap(View v) {
        // showNewChatPrompt checks this flag, so later list refreshes do not bring the prompt
        // back.
        promptDismissed = true;
        binding.promptLayout.setVisibility(View.GONE);
    }

    private void onNewChatTap(View v) {
        Analytics.logEvent("NewChatTap", null);
        listener.onNewChatRequested();
    }

    private void onStartChatTap(View v) {
        // Without a number of its own, the user gets the texting-unavailable dialog instead of a
        // new chat.
        if (!PhoneFormatter.hasNumber()) {
            DialogUtils.showTextingUnavailableDialog(getContext(), PhoneFormatter.getLocalNumber());
        } else {
            listener.onNewChatRequested();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Callbacks that arrive after the view is gone, such as onListChanged or an ad load, see
        // null and skip their view work.
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PhonerEngine.getInstance().removeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshAd is throttled to once a minute; the adapter refresh updates rows when the user
        // comes back.
        refreshAd();
        if (messageAdapter != null) {
            messageAdapter.refresh();
        }
     }

    @Override
    public void onAccountUpdated() {

    }

    @Override
    public void onBalanceUpdated() {

    }

    @Override
    public void onNumbersUpdated() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onSettingsUpdated() {

    }

    @Override
    public void onListChanged() {
        // The binding can already be null when this change arrives after onDestroyView. The prompt
        // is still refreshed because showNewChatPrompt does its own binding check.
        if (binding != null) {
            binding.emptyView.setVisibility(messageAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
        showNewChatPrompt(PhoneFormatter.getLocalNumber());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            Analytics.logEvent("InboxShown", null);
        }
    }

    public void refreshMessageList() {
        updateMessageList(false);
    }

    /**
     * Passing true replaces the adapter even when one exists; false re-points the existing one at
     * the current number.
     */
    public void updateMessageList(boolean forceCreateAdapter) {

        String phoneNumber = PhoneFormatter.getLocalNumber();
        // If view is not created or no number, return early
        if (phoneNumber == null) return;
        if (binding == null) return;

        // If adapter is not created yet, create it, otherwise, update to/from numbers
        if (messageAdapter == null || forceCreateAdapter) {
            messageAdapter = new MessageListAdapter(phoneNumber, this, this);
            binding.messageList.setAdapter(messageAdapter);
        } else {
            messageAdapter.setNumber(phoneNumber);
        }

        // The count is read right after creating or re-pointing the adapter; later changes reach
        // the empty view through onListChanged.
        int visibility = (messageAdapter.getItemCount() == 0) ? View.VISIBLE : View.GONE;
        binding.emptyView.setVisibility(visibility);

        if (FeatureFlags.newInboxLayout) {
            // In the new layout the start button takes over the role of this button.
            binding.newChatButton.setVisibility(View.GONE);
        } else {
            visibility = PhoneFormatter.hasNumber() ? View.VISIBLE : View.GONE;
            binding.newChatButton.setVisibility(visibility);
        }

        showNewChatPrompt(phoneNumber);

        refreshAd();

        updateCallButton();

    }

    private void showNewChatPrompt(String localNumber) {
        if (!FeatureFlags.newInboxLayout) return;
        if (binding == null) return;

        // The prompt is reset to hidden first, so every early return below leaves the prompt
        // hidden and the start button visible.
        binding.promptLayout.setVisibility(View.GONE);
        binding.startChatButton.setVisibility(View.VISIBLE);

        if (TextHelper.isEmpty(localNumber)) return;
        if (promptDismissed) return;

        String title = getString(R.string.start_texting_using_number, PhoneFormatter.formatNumber(localNumber));
        int messageResource = R.string.tap_on_button_to_text_premium;

        // A number of the ANONYMOUS address type gets the anonymous message; any other type keeps
        // the premium text.
        if (ViewUtils.hasType(localNumber, AddressType.ANONYMOUS)) {
            messageResource = R.string.tap_on_button_to_text_anon;
        }

        binding.promptTitle.setText(title);
        binding.promptMessage.setText(messageResource);

        binding.promptLayout.setVisibility(View.VISIBLE);
    }

    private void updateCallButton() {
        // Controls the share button, not a call button. The binding is not checked because its
        // only caller, updateMessageList, has already checked it.
        if (!FeatureFlags.newInboxLayout) return;

        if (!PhoneFormatter.hasNumber()) {
            binding.shareNumberButton.setVisibility(View.GONE);
            return;
        }

        binding.shareNumberButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBuyClick(String... arguments) {
        // Only a call with exactly one argument, the selected number, is forwarded; any other
        // count is ignored.
        if (arguments == null) return;
        if (arguments.length != 1) return;
        if (listener != null) listener.onNumberSelected(arguments[0]);
    }

    private void onAdTapped(View v) {
        if (listener != null) listener.onAdClicked();
    }

    /**
     * Returns Unit so it can serve as the callback for StickyAdLoader.load; the value actually
     * returned is null.
     */
    public Unit requestAd(Boolean loaded) {
        return loadNativeAd(loaded);
    }

    private Unit loadNativeAd(Boolean loaded) {
        // Only a successful load clears the container, places the ad and restarts the one-minute
        // clock; a failed load leaves the timestamp alone, so the next refreshAd tries again.
        if (loaded) {
            if (binding == null) return null;

            binding.adContainer.removeAllViews();
            AdsHelper.showHouseAd(binding.adContainer);
            lastAdLoadTime = System.currentTimeMillis();
        }

        return null;
    }

    private void refreshAd() {
        FragmentActivity activity = getActivity();
        // A fragment with no activity is skipped, since the loader needs one.
        if (activity == null) return;

        // When ads are off, the slot is emptied, hidden and its cache cleared, without waiting for
        // the throttle.
        if (!AdsHelper.shouldShowAds()) {
            binding.adContainer.removeAllViews();
            binding.adContainer.setVisibility(View.GONE);
            AdsHelper.clearCachedAds();
            return;
        }

        final long ONE_MINUTE = 60 * 1000; // 1 minute
        // For example, a resume 30000 ms after the last placement is skipped. Only a successful
        // load resets the clock.
        if (System.currentTimeMillis() - lastAdLoadTime < ONE_MINUTE) {
            return;
        }

        binding.adContainer.setVisibility(View.VISIBLE);

        // Setup click listener if not yet initialized
        if (binding.adContainer.getChildCount() == 0) {
            AdsHelper.setupAdContainer(binding.adContainer, v -> onAdTapped(v));
        }

        new StickyAdLoader().load(activity, loaded -> requestAd(loaded));
    }

    /**
     * Implemented by the host activity, which onAttach checks.
     */
    public interface MessageListFragmentListener{
        void onNewChatRequested();
        void onAdClicked();
        void onNumberSelected(String number);
    }

}
