package com.w38s;

import androidx.biometric.a_2;

abstract class BiometricBase extends a_2 {
}
