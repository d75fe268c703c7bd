/*
 * Turns a SafetyNet attestation into one yes/no answer: it parses the JWS result, reads the
 * ctsProfileMatch and basicIntegrity verdicts from its payload and maps them through securityLevel
 * to the boolean handed to booleanCallback.
 */
package de.dalnolio.smaccloud.base;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nimbusds.jose.JWSObject;

import java.text.ParseException;

import net.minidev.json.JSONObject;

/**
 * The {@link OnSuccessListener} which is used in the process of requesting
 * device attestation via the SafetyNet API.
 */
final class SafetyNetAttestationListener implements OnSuccessListener<SafetyNetApi.AttestationResponse> {
    final int securityLevel;
    final Helper.BooleanCallback booleanCallback;

    SafetyNetAttestationListener(int securityLevel, Helper.BooleanCallback booleanCallback) {
        this.securityLevel = securityLevel;
        this.booleanCallback = booleanCallback;
    }

    @Override
    public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
        try {
            String jwsResult = attestationResponse.getJwsResult();
            JSONObject jsonResult = JWSObject.parse(jwsResult).getPayload().toJSONObject();

            // If either verdict is missing, or securityLevel is not 1, 2 or 3, the callback is
            // never called.
            if (jsonResult != null && jsonResult.containsKey("ctsProfileMatch") && jsonResult.containsKey("basicIntegrity")) {
                // Boolean.valueOf is true only for the text "true" ignoring case, so any other
                // value counts as false.
                boolean ctsProfileMatch = Boolean.valueOf(jsonResult.getAsString("ctsProfileMatch"));
                boolean basicIntegrity = Boolean.valueOf(jsonResult.getAsString("basicIntegrity"));

                switch (securityLevel) {
                    case 1:
                        booleanCallback.onResult(ctsProfileMatch && basicIntegrity);
                        break;
                    // Both branches need basicIntegrity and together cover either ctsProfileMatch
                    // value, so level 2 passes exactly when basicIntegrity is true.
                    case 2:
                        booleanCallback.onResult((ctsProfileMatch && basicIntegrity) || (!ctsProfileMatch && basicIntegrity));
                        break;
                    case 3:
                        // Level 3 answers false only for ctsProfileMatch true with basicIntegrity
                        // false; for example both false gives true.
                        if (ctsProfileMatch && basicIntegrity) {
                            booleanCallback.onResult(true);
                        } else if (!ctsProfileMatch && basicIntegrity) {
                            booleanCallback.onResult(true);
                        } else if (!ctsProfileMatch && !basicIntegrity) {
                            booleanCallback.onResult(true);
                        } else {
                            booleanCallback.onResult(false);
                        }

                        break;
                }
            }

        } catch (ParseException e) {
            // A payload that does not parse goes to Helper.handleException and the callback gets
            // no result.
            Helper.handleException(e);
        }
    }
}
