/*
 * Maps each round number to the list of spinner block ids given for it in a JSON object's "protos"
 * array.
 */
package com.meldelix.gswf.meco;

import android.util.SparseArray;

import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SpinnerData {
    private static final String LOG_TAG = SpinnerData.class.getSimpleName();

    private SparseArray<List<Integer>> map = new SparseArray<List<Integer>>();

    SpinnerData(JSONObject data) {
        parseJson(data);
    }

    /**
     * A round that lacks "round" or "proto_spinner_block_ids" throws out of the loop, so the
     * rounds after it are not read, while rounds already put stay. A repeated round number
     * replaces the earlier list.
     */
    private void parseJson(JSONObject data) {
        try {
            JSONArray rounds = data.getJSONArray("protos");
            for (int i = 0; i < rounds.length(); i++) {
                JSONObject value = rounds.getJSONObject(i);
                int roundNum = value.getInt("round");

                List<Integer> roundData = parseRoundJson(value.getJSONArray("proto_spinner_block_ids"));
                map.put(roundNum, roundData);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not parse proto spinner data", e);
        }
    }

    /**
     * Bad ids are skipped one at a time, so [4, "x", 6] becomes [4, 6].
     */
    private List<Integer> parseRoundJson(JSONArray data) {
        List<Integer> list = new ArrayList<Integer>();

        for (int i = 0; i < data.length(); i++) {
            try {
                int value = data.getInt(i);
                list.add(value);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not parse proto spinner element at index " + i, e);
            }
        }

        return list;
    }

    /**
     * SparseArray keeps its keys sorted, so rounds come back in ascending order.
     */
    int[] getRounds() {
        int[] list = new int[map.size()];

        for (int i = 0; i < map.size(); i++) {
            list[i] = map.keyAt(i);
        }

        return list;
    }

    /**
     * Copies into a fresh array; an unknown round gives an empty array rather than null.
     */
    int[] getSpinnerBlockIDs(int round) {
        int[] data;

        List<Integer> roundData = map.get(round);

        if (roundData != null) {
            data = new int[roundData.size()];

            for (int i = 0; i < roundData.size(); i++) {
                data[i] = roundData.get(i);
            }
        } else {
            data = new int[0];
        }

        return data;
    }
}
