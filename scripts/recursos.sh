#!/usr/bin/env bash
# Paso de build que Maven llama en generate-sources: desempaqueta los AAR que copió
# copy-dependencies (clases a target/classes, recursos a target/aars) y compila los recursos
# de la app, de Capacitor y de cada AAR con aapt: R de las bibliotecas y target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r"
res=(-S src/main/res -S "$CAP/res")
for aar in "$T"/aar/*.aar; do
    d="$T/aars/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt 1 no acepta la forma corta <id name=…/> ni el atributo android:lStar (API 31).
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name=#<item type="id" name=#g' \
            -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$d/res")
    fi
done
assets=(-A "$CAP/assets")
if [ -d src/main/assets ]; then assets=(-A src/main/assets "${assets[@]}"); fi
extra=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.biometric
extra+=:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime
extra+=:androidx.lifecycle.viewmodel:androidx.media3.effect:androidx.media3.exoplayer
extra+=:androidx.savedstate:androidx.startup
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --custom-package com.getcapacitor.android --extra-packages "$extra"
