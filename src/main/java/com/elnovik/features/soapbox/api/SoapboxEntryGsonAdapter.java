/*
 * Lets Gson deserialize the abstract feed entry type by choosing a concrete subclass from the id
 * key the JSON object holds. The field mapping itself is then handed to the deserialization
 * context with that class.
 */
package com.elnovik.features.soapbox.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxTip;

import java.lang.reflect.Type;

public class SoapboxEntryGsonAdapter implements JsonDeserializer<SoapboxEntry> {

    @Override
    public SoapboxEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {


        // getAsJsonObject throws for arrays or primitives, so only JSON objects reach the key
        // checks.
        JsonObject jsonObject = json.getAsJsonObject();
        String typeName = "";
        // If reading the title fails, the catch repeats the same key order but picks SoapboxPost
        // for any postID, with no tip check.
        try {
            // Keys are tested in this order and the first one present wins, so an object with both
            // postID and questionID becomes a post or tip; a postID object whose title starts with
            // TIP_PREFIX becomes a tip, and a missing or non-string title throws inside this try.
            if (jsonObject.has("postID")) {
                //either post or tip
                typeName = jsonObject.get("title").getAsString().startsWith(SoapboxEntry.TIP_PREFIX) ?
                        SoapboxTip.class.getName() : SoapboxPost.class.getName();
            } else if (jsonObject.has("pollID")) {
                typeName = SoapboxPoll.class.getName();
            } else if (jsonObject.has("questionID")) {
                typeName = SoapboxQuestion.class.getName();
            } else if (jsonObject.has("answerID")) {
                typeName = SoapboxAnswer.class.getName();
            }
        } catch (Exception e) {
            // lets not break everything. this mapper is just for choosing SoapboxEntry subclass
            if(jsonObject.has("postID"))
                typeName = SoapboxPost.class.getName();
            else if (jsonObject.has("pollID")) {
                typeName = SoapboxPoll.class.getName();
            } else if (jsonObject.has("questionID")) {
                typeName = SoapboxQuestion.class.getName();
            } else if (jsonObject.has("answerID")) {
                typeName = SoapboxAnswer.class.getName();
            }
        }

        Class<?> tClass;
        try {
            // The chosen class name is resolved and the whole element is deserialized as that
            // subclass; a name that cannot be resolved becomes a JsonParseException carrying the
            // name.
            tClass = Class.forName(typeName);
            return context.deserialize(json, tClass);
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("Unknown element type: " + typeName, e);
        }
    }
}
