package com.renrino.phoner.listeners

/** The main screen's own actions: the store, credits, signup and the support and share entries. */
interface MainActionListener {
    fun onStoreClick()
    fun onBuyCreditsClick()
    fun onSignupClick()
    fun onContactsTabClick()
    fun onDataPlanHowItWorksClick()
    fun onRateAppClick()
    fun onFreeVpnClick()
    fun onEmailSupportClick()
    fun onSupportSettingsClick()
}
