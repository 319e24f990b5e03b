package com.zalnoria.soundid.service;

parcelable SessionInfo;
