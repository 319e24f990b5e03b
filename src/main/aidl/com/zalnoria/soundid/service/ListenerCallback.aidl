package com.zalnoria.soundid.service;

parcelable ListenerCallback;
