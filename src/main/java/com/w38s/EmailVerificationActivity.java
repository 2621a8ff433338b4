package com.w38s;

public class EmailVerificationActivity extends PhoneVerificationActivity {

    @Override
    String type() {
        return "email";
    }
}
