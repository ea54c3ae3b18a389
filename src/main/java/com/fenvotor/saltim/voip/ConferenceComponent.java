/*
 * Gathers the conference room's dependency getters under one interface without adding any members.
 */
package com.fenvotor.saltim.voip;

public interface ConferenceComponent extends ConferenceRoom.ConferenceDependencies {}
