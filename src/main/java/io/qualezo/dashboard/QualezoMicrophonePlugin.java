package io.qualezo.dashboard;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "QualezoMicrophone")
public class QualezoMicrophonePlugin extends Plugin {
}
