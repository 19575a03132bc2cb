package com.mivovel.counter.selfservice.inputPhone.presenter

interface InputPhoneContractor {

    /**
     * The change-language adapter calls back with the position of the chosen language.
     */
    interface View {
        fun closeChangeLanguageDialog(index: Int)
    }

}
