# Takes the classes out of the AARs and links their resources.
set -e
cd target
mkdir -p flat r
for f in dependency/*.aar; do
  d=${f%.aar}
  unzip -qo $f -d $d
  case $d in *monitor*|*espresso*) o=test-classes ;; *) o=classes ;; esac
  unzip -qo $d/classes.jar -d $o
  [ -d $d/res ] && aapt2 compile --dir $d/res -o flat/${d#*/}.zip
  p=$p:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml --java r --extra-packages ${p#:} --auto-add-overlay -o r.apk flat/*.zip
javac -d test-classes $(find r -name R.java)
