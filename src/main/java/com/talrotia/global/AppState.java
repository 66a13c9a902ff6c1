package com.talrotia.global;

/**
 * Type of MQS.appState, a holder for app-wide state that nothing in the app fills or reads yet.
 */
public class AppState {
}
