/*
 * Turns a Decision into text for sharing, either as plain lines or as a JSON object. Both methods
 * return null for a null decision.
 */
package com.cyvanex.tinydecisions.util;

import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.persistence.db.Option;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据分享工具类
 */

public class ExportUtils {

    /**
     * 把Decision转为String分享
     * @param decision 要分享的Decision
     * @return 转换为String的Decision分享文本
     */
    public static String exportDecision2String(Decision decision) {
        if (decision == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(Constants.APP_LINK);
        sb.append('\n');
        // A '#' line marks the question, which matches the layout ImportUtils parses. The leading
        // link line comes before any '#' line, so that parser drops it on import.
        sb.append('#');
        sb.append(decision.getQuestionName());
        sb.append('\n');

        // Writes one option title per line, in list order, with no marker. Disabled options are
        // included too.
        for (Option option : decision.getOptions()) {
            sb.append(option.getTitle());
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * 把Decision转为json string
     * @param decision 要分享的Decision
     * @return 转换为Json的Decision分享文本
     */
    public static String exportDecision2Json(Decision decision) {
        if (decision == null) {
            return null;
        }

        JSONObject object = new JSONObject();
        try {
            // Produces {"id":..., "name":..., "options":[{"id":..., "name":..., "enabled":...},
            // ...]}, with both ids written as UUID strings.
            object.put("id", decision.getUuid().toString());
            object.put("name", decision.getQuestionName());

            List<JSONObject> options = new ArrayList<>();
            for (Option option : decision.getOptions()) {
                JSONObject optionObject = new JSONObject();
                optionObject.put("id", option.getUuid().toString());
                optionObject.put("name", option.getTitle());
                optionObject.put("enabled", option.getEnabled());
                options.add(optionObject);
            }

            // JSONArray built from the collected list of option objects keeps their order.
            object.put("options", new JSONArray(options));

            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
