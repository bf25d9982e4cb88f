// Run by gmavenplus-plugin at generate-sources (see pom.xml); `project` is the Maven project.
// 1. Every AAR dependency is unpacked: its classes.jar (and libs/*.jar) into target/classes,
//    or target/test-classes for test-scope AARs. AARs outside androidx/material go through
//    Jetifier first (SmartRefreshLayout 2.0.x was compiled against the old support library).
// 2. Debian's aapt (v1) links src/main/res with the AARs' res against framework-res.apk (API 29)
//    into target/app.ap_ and writes R.java for the app and each AAR into target/generated-sources/r.
// 3. test_config.properties tells Robolectric where the linked resources and manifest are.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import java.util.zip.ZipFile

File base = project.basedir
File target = new File(project.build.directory)
File aarDir = new File(target, 'aar')
File rDir = new File(target, 'generated-sources/r')
File apk = new File(target, 'app.ap_')
File manifest = new File(base, 'src/main/AndroidManifest.xml')
String frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
[aarDir, rDir].each { it.deleteDir(); it.mkdirs() }

def unzip = { File zip, File dest ->
  new ZipFile(zip).withCloseable { z ->
    z.entries().findAll { !it.directory }.each { e ->
      File f = new File(dest, e.name)
      f.parentFile.mkdirs()
      f.withOutputStream { out -> out << z.getInputStream(e) }
    }
  }
}

def jetifier = Processor.getField('Companion').get(null).createProcessor3(
    ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)

List<String> resDirs = [], packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  File aar = a.file
  if (!(a.groupId.startsWith('androidx.') || a.groupId.startsWith('com.google.android.'))) {
    File out = new File(aarDir, "${a.artifactId}-${a.version}-jetified.aar")
    jetifier.transform2([new FileMapping(aar, out)] as Set, true, false)
    aar = out
  }
  File dir = new File(aarDir, "${a.groupId}_${a.artifactId}")
  unzip(aar, dir)
  File classesOut = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
  ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: []).toList())
      .findAll { it.name.endsWith('.jar') && it.exists() }
      .each { unzip(it, classesOut) }
  File res = new File(dir, 'res')
  if (res.isDirectory()) resDirs << res.path
  File rTxt = new File(dir, 'R.txt')
  if (rTxt.exists() && rTxt.length() > 0) {
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
  }
}

List<String> cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
                    '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it] }
if (new File(base, 'src/main/assets').isDirectory()) cmd += ['-A', new File(base, 'src/main/assets').path]
cmd += ['-I', frameworkRes, '-J', rDir.path, '-F', apk.path]
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
String hint = 'Debian\'s aapt and framework-res are needed: apt-get install aapt android-framework-res'
if (!new File(frameworkRes).exists()) throw new RuntimeException("${frameworkRes} is missing. ${hint}")
Process p
try { p = new ProcessBuilder(cmd).redirectErrorStream(true).start() }
catch (IOException e) { throw new RuntimeException("cannot run aapt. ${hint}", e) }
String output = p.inputStream.text
if (p.waitFor() != 0) throw new RuntimeException("aapt failed:\n${output}")

String appPackage = (manifest.text =~ /package="([^"]+)"/)[0][1]
File config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\n" +
              "android_resource_apk=${apk.path}\n" +
              "android_custom_package=${appPackage}\n"
