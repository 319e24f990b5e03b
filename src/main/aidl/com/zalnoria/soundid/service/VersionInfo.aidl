package com.zalnoria.soundid.service;

parcelable VersionInfo;
