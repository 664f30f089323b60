package com.zalletra.api

class VoiceConfigurationDTO
