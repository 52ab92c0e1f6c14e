package com.renrino.phoner.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.renrino.phoner.a2p10dlc.ATenFormData;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import org.junit.Test;

public class JsonAdaptersTest {
    private final Moshi moshi = new Moshi.Builder().build();

    @Test
    public void troubleshootInstructionsReadAndWrite() throws Exception {
        JsonAdapter<TroubleshootInstructions> adapter = moshi.adapter(TroubleshootInstructions.class);
        TroubleshootInstructions read = adapter.fromJson("{\"description\":\"Reset\",\"extra\":1,\"steps\":["
                + "{\"stepNumber\":2,\"title\":\"T\",\"description\":\"D\",\"solution\":\"S\"}]}");
        assertEquals("Reset", read.getDescription());
        assertEquals(2, read.getSteps().get(0).getStepNumber());
        assertEquals("{\"description\":\"Reset\",\"steps\":[{\"stepNumber\":2,\"title\":\"T\",\"description\":\"D\",\"solution\":\"S\"}]}",
                adapter.toJson(read));
        assertThrows(JsonDataException.class, () -> adapter.fromJson("{\"description\":\"Reset\"}"));
    }

    @Test
    public void stepTakesItsDefaultNumberAndRefusesNull() throws Exception {
        JsonAdapter<TroubleshootInstructions.Step> adapter = moshi.adapter(TroubleshootInstructions.Step.class);
        TroubleshootInstructions.Step step = adapter.fromJson("{\"title\":\"T\",\"description\":\"D\",\"solution\":\"S\"}");
        assertEquals(0, step.getStepNumber());
        assertEquals("S", step.getSolution());
        assertEquals("{\"stepNumber\":0,\"title\":\"T\",\"description\":\"D\",\"solution\":\"S\"}", adapter.toJson(step));
        assertThrows(JsonDataException.class, () -> adapter.fromJson("{\"title\":null,\"description\":\"D\",\"solution\":\"S\"}"));
    }

    @Test
    public void aTenFormDataReadAndWrite() throws Exception {
        JsonAdapter<ATenFormData> adapter = moshi.adapter(ATenFormData.class);
        String json = "{\"firstName\":\"Ada\",\"lastName\":\"L\",\"email\":\"a@x.org\",\"number\":\"+15550001\","
                + "\"addressId\":\"ad1\",\"useCase\":\"BUSINESS\"}";
        ATenFormData data = adapter.fromJson(json);
        assertEquals(new ATenFormData("Ada", "L", "a@x.org", "+15550001", "ad1", "BUSINESS"), data);
        assertEquals(json, adapter.toJson(data));
        assertThrows(JsonDataException.class, () -> adapter.fromJson("{\"firstName\":\"Ada\",\"lastName\":\"L\"}"));
    }
}
