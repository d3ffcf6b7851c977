package com.instabug.bug.userConsent

import com.instabug.bug.configurations.BugConfigurationsSettings

/** The consents that the host app asks of the user for a report, and where they are kept. */
interface UserConsentGateway

/**
 * These types declare no members; the defaults only hold their constructor arguments.
 */
interface UserConsentStore

interface ConsentManager

class DefaultUserConsentGateway : UserConsentGateway

class DefaultUserConsentStore(val configurations: BugConfigurationsSettings) : UserConsentStore

/** The consents as the bug reporting's settings give them. */
class ConsentConfigurationsAdapter(val configurations: BugConfigurationsSettings)

class DefaultConsentManager(
    val store: UserConsentStore,
    val adapter: ConsentConfigurationsAdapter,
    val configurations: BugConfigurationsSettings
) : ConsentManager
