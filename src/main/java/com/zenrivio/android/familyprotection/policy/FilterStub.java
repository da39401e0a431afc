package com.zenrivio.android.familyprotection.policy;

public class FilterStub {
}
