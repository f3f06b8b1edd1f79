package com.jalterex.nfc
