package com.zalnoria.soundid.service;

parcelable Credentials;
