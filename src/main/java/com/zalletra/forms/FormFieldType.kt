/*
 * Names the kinds of form field; only the table number exists.
 */
package com.zalletra.forms

/** The kinds of form fields whose answers the app keeps. */
sealed class FormFieldType {
    object TABLE_NUMBER : FormFieldType()
}
