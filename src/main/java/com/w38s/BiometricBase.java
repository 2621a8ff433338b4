/*
 * Abstract biometric authentication callback base that declares no members.
 */
package com.w38s;

import androidx.biometric.BiometricPrompt;

abstract class BiometricBase extends BiometricPrompt.AuthenticationCallback {
}
