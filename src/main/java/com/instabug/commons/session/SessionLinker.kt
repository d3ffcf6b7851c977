package com.instabug.commons.session

/** Links the SDK's sessions to the incidents that happened in them. */
class SessionLinker
