package com.zalnoria.soundid.service;

parcelable AnalyticsConfiguration;
