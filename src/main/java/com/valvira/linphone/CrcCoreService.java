package com.valvira.linphone;

import org.linphone.core.tools.service.CoreService;

/**
 * The background service that register starts, so the phone keeps running with the page closed.
 */
public class CrcCoreService extends CoreService {
}
