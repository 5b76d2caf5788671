/*
 * Holds the update JSON fields, filled by Gson matching the property names.
 */
package com.lorbedex.smartphoneupgrader2017

data class UpdateInfoEntity(var update: Boolean,
                            var update_title: String?,
                            var update_message: String?,
                            var update_cancelable: Boolean,
                            var update_link: String?)
