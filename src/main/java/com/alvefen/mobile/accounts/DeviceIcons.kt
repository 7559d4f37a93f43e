/*
 * Names the icons the account screens draw for a computer and for a phone number, so the device
 * rows and the sign-in field use the same pictures.
 */
package com.alvefen.mobile.accounts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.ui.graphics.vector.ImageVector

internal val laptopIcon: ImageVector = Icons.Outlined.Laptop

internal val phoneIcon: ImageVector = Icons.Outlined.PhoneAndroid
