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
final class Helper$2 implements OnSuccessListener<SafetyNetApi.AttestationResponse> {
    final int val$securityLevel;
    final Helper.BooleanCallback val$booleanCallback;

    Helper$2(int i, Helper.BooleanCallback booleanCallback) {
        val$securityLevel = i;
        val$booleanCallback = booleanCallback;
    }

    @Override
    public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
        try {
            String jwsResult = attestationResponse.getJwsResult();
            JSONObject jsonResult = JWSObject.parse(jwsResult).getPayload().toJSONObject();

            if (jsonResult != null && jsonResult.containsKey("ctsProfileMatch") && jsonResult.containsKey("basicIntegrity")) {
                boolean ctsProfileMatch = Boolean.valueOf(jsonResult.getAsString("ctsProfileMatch"));
                boolean basicIntegrity = Boolean.valueOf(jsonResult.getAsString("basicIntegrity"));

                switch (val$securityLevel) {
                    case 1:
                        val$booleanCallback.onResult(ctsProfileMatch && basicIntegrity);
                        break;
                    case 2:
                        val$booleanCallback.onResult((ctsProfileMatch && basicIntegrity) || (!ctsProfileMatch && basicIntegrity));
                        break;
                    case 3:
                        if (ctsProfileMatch && basicIntegrity) {
                            val$booleanCallback.onResult(true);
                        } else if (!ctsProfileMatch && basicIntegrity) {
                            val$booleanCallback.onResult(true);
                        } else if (!ctsProfileMatch && !basicIntegrity) {
                            val$booleanCallback.onResult(true);
                        } else {
                            val$booleanCallback.onResult(false);
                        }

                        break;
                }
            }

        } catch (ParseException e) {
            Helper.handleException(e);
        }
    }
}
