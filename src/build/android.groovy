// Run by gmavenplus-plugin (goal execute) in the generate-sources phase of `mvn test`.
//
// 1. Resolves the Android libraries listed in the pom properties android.libs and
//    android.test.libs, with all their transitive dependencies, the way Gradle does:
//    the highest version of each groupId:artifactId wins. (Maven itself cannot: AndroidX
//    POMs declare AAR dependencies as jars, and pin exact-version ranges that conflict.)
// 2. Unpacks every AAR under target/aar/ and puts each classes.jar and libs/*.jar, and
//    every plain jar of that graph, on Maven's compile (or test) class path by adding them
//    to the project's resolved artifacts; kotlin-maven-plugin, maven-compiler-plugin and
//    surefire all take their class path from there.
// 3. Runs Debian's aapt (v1) over src/main/res plus every AAR's res/: target/android/
//    resources.ap_ (compiled resources) and target/generated-sources/android-r (the app's
//    R.java, unless one is checked in, and an R.java per library package, made from the
//    AAR's R.txt), and writes the test_config.properties that Robolectric reads.
// Look at target/aar/libraries.txt, target/aar/classpath.txt, target/android/aapt-command.txt.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest

import java.util.zip.ZipFile

long t0 = System.currentTimeMillis()
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
aarRoot.mkdirs()

// ---------------------------------------------------------------- 1. resolve, 2. class path
RepositorySystem system = session.container.lookup(RepositorySystem)
def rsession = new DefaultRepositorySystemSession(session.repositorySession)
rsession.dependencyGraphTransformer = null   // raw graph: no Maven conflict resolution
def repos = project.remoteProjectRepositories

def coords = { String prop -> (project.properties[prop] ?: '').split(/\s+/).findAll { it } }
def ga = { a -> "${a.groupId}:${a.artifactId}".toString() }

// roots: [coordinate, scope]
def roots = []
coords('android.libs').each { roots << [it, 'compile'] }
coords('android.test.libs').each { roots << [it, 'test'] }
// AARs that Maven resolved from <dependencies> but cannot put on the class path
// (e.g. androidx.test:monitor, which robolectric brings)
project.artifacts.findAll { it.type == 'aar' }.each {
    roots << ["${it.groupId}:${it.artifactId}:${it.version}".toString(), it.scope == 'test' ? 'test' : 'compile']
}

def request = new CollectRequest()
request.repositories = repos
roots.each { c, scope ->
    def p = c.split(':')
    request.addDependency(new Dependency(new DefaultArtifact(p[0], p[1], 'aar', p[2]), scope))
}
def rootNode = system.collectDependencies(rsession, request).root

// every node of the raw graph, by groupId:artifactId:version
def nodes = [:]
def all = new IdentityHashMap()
def stack = [rootNode]
while (stack) {
    def n = stack.pop()
    if (all.put(n, true) != null) continue
    if (n.artifact != null) nodes.putIfAbsent("${ga(n.artifact)}:${n.artifact.version}".toString(), n)
    stack.addAll(n.children)
}

// Highest version wins, counting only edges from nodes that are themselves selected;
// iterate to a fixed point (an evicted version's dependencies do not count).
Map<String, String> sel = [:]
nodes.values().each { n ->
    def k = ga(n.artifact)
    if (!sel[k] || new ComparableVersion(n.artifact.version) > new ComparableVersion(sel[k])) sel[k] = n.artifact.version
}
Map<String, String> scopeOf
Map<String, Set> wantedBy
List<String> order
for (int round = 0; ; round++) {
    def cand = [:]
    scopeOf = [:]
    order = []
    def queue = new ArrayDeque()
    wantedBy = [:]
    rootNode.children.each { queue << [it, it.dependency.scope, null] }
    while (queue) {
        def (n, scope, parent) = queue.poll()
        def k = ga(n.artifact)
        def v = n.artifact.version
        if (!cand[k] || new ComparableVersion(v) > new ComparableVersion(cand[k])) cand[k] = v
        if (parent != null) wantedBy.computeIfAbsent(k, { [] as Set }) << "${parent}->${v}".toString()
        if (scopeOf[k] == 'compile' || scopeOf[k] == scope) continue
        if (scopeOf[k] == null) order << k
        scopeOf[k] = scope
        def chosen = nodes["${k}:${sel[k]}".toString()] ?: n
        chosen.children.each { queue << [it, scope, "${k}:${sel[k]}".toString()] }
    }
    if (cand == sel || round > 10) break
    sel = cand
}

def localRepo = rsession.localRepository.basedir
def packaging = { String g, String a, String v ->
    def pom = new File(localRepo, rsession.localRepositoryManager.getPathForLocalArtifact(new DefaultArtifact(g, a, 'pom', v)))
    if (!pom.isFile()) return 'jar'
    def m = pom.text =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/   // (a Matcher's truth is find(): test it once)
    m.find() ? m.group(1) : 'jar'
}

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'
// Maven recomputes project.artifacts for every plugin from the project's *resolved* artifacts
// (filtered by the plugin's resolution scope), so add to those: this plugin resolves the test
// scope, i.e. everything, so project.artifacts is the whole resolved set here.
Set resolved = new LinkedHashSet(project.artifacts)
def mavenByGa = resolved.collectEntries { [(ga(it)): it] }
def addJar = { String g, String a, String v, String scope, String classifier, File f ->
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, 'jar', classifier, jarHandler)
    art.file = f
    resolved.add(art)
}

def missing = []
def libraries = []     // unpacked AARs, nearest first: [dir, package]
int jars = 0
order.each { k ->
    def (g, a) = k.split(':')
    def v = sel[k]
    def scope = scopeOf[k]
    def mvn = mavenByGa[k]
    def node = nodes["${k}:${v}".toString()]
    def pk = packaging(g, a, v)
    def ext = (node?.artifact?.extension == 'aar' || pk == 'aar') ? 'aar' : pk == 'pom' ? null : 'jar'
    if (ext == null) return
    if (mvn != null && mvn.type != 'aar') {
        // also resolved by Maven: keep the higher version
        if (new ComparableVersion(mvn.version) >= new ComparableVersion(v)) {
            if (scope == 'compile' && mvn.scope == 'test') mvn.scope = 'compile'
            return
        }
        log.info("android: ${k}: ${v} replaces ${mvn.version} that Maven chose")
        resolved.remove(mvn)
    }
    def art = new DefaultArtifact(g, a, ext == 'jar' ? (node?.artifact?.classifier ?: '') : '', ext, v)
    File file
    try {
        file = system.resolveArtifact(rsession, new ArtifactRequest(art, repos, null)).artifact.file
    } catch (org.eclipse.aether.resolution.ArtifactResolutionException e) {
        missing << "${art} (wanted by ${(wantedBy[k] ?: []).join(', ')})"
        return
    }
    if (ext == 'jar') {
        addJar(g, a, v, scope, null, file); jars++
        return
    }
    File dir = new File(aarRoot, "${g}/${a}-${v}")
    File done = new File(dir, '.unpacked')
    if (!done.exists()) {
        dir.deleteDir()
        new ZipFile(file).withCloseable { zip ->
            zip.entries().findAll { !it.directory && !it.name.contains('..') }.each { e ->
                File out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
        patchResForAapt1(dir)
        done.text = file.path
    }
    File classes = new File(dir, 'classes.jar')
    if (classes.isFile()) { addJar(g, a, v, scope, null, classes); jars++ }
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each {
        addJar(g, a, v, scope, 'libs-' + it.name - '.jar', it); jars++
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = null
    if (manifest.isFile()) { def m = manifest.text =~ /package\s*=\s*"([^"]+)"/; if (m.find()) pkg = m.group(1) }
    libraries << [dir: dir, pkg: pkg, coord: "${k}:${v}", scope: scope]
}
if (missing) throw new IllegalStateException("android: cannot resolve (pin a served version in android.libs):\n  " + missing.join('\n  '))
project.resolvedArtifacts = resolved
new File(aarRoot, 'libraries.txt').text = libraries.collect { "${it.coord}\t${it.scope}\t${it.pkg}\t${it.dir}" }.join('\n') + '\n'
new File(aarRoot, 'classpath.txt').text = project.artifacts.findAll { it.artifactHandler.addedToClasspath }
        .collect { "${it.scope}\t${it.file}" }.join('\n') + '\n'
log.info("android: ${order.size()} libraries (${libraries.size()} AARs), ${jars} jars added to the class path, in ${System.currentTimeMillis() - t0} ms")


// AAPT2 accepts things that Debian's aapt (v1) rejects; rewrite them in the unpacked AARs.
def patchResForAapt1(File aarDir) {
    if (!new File(aarDir, 'res').isDirectory()) return
    new File(aarDir, 'res').eachDirMatch(~/values.*/) { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            def text = f.getText('UTF-8')
            // <id name="x"/>  ->  <item type="id" name="x"/>
            def fixed = text.replaceAll(/<id\s+name="([^"]+)"\s*(\/>|>\s*<\/id>)/, '<item type="id" name="$1"/>')
            if (fixed != text) f.write(fixed, 'UTF-8')
        }
    }
}

// ---------------------------------------------------------------- 3. resources
t0 = System.currentTimeMillis()
String aapt = project.properties['android.aapt'] ?: 'aapt'
File frameworkRes = new File(project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk')
File manifestFile = new File(project.basedir, 'src/main/AndroidManifest.xml')
File appRes = new File(project.basedir, 'src/main/res')
File appAssets = new File(project.basedir, 'src/main/assets')
File work = new File(target, 'android')
File genR = new File(target, 'generated-sources/android-r')
work.deleteDir(); genR.deleteDir(); work.mkdirs(); genR.mkdirs()
def pm = manifestFile.text =~ /package\s*=\s*"([^"]+)"/
String appPkg = pm.find() ? pm.group(1) : null

def run = { List<String> cmd ->
    def p
    try {
        p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
    } catch (IOException e) {
        throw new IllegalStateException("android: cannot run ${cmd[0]} (apt-get install aapt android-framework-res): ${e.message}", e)
    }
    def out = p.inputStream.getText('UTF-8')
    int rc = p.waitFor()
    // aapt's ResTable warns on every lookup in the framework stub below: noise
    def lines = out.readLines().findAll { !(it =~ /entry index\(\d+\) is beyond type entryCount|ResTable_typeSpec entry count inconsistent/) }
    if (rc != 0) throw new IllegalStateException("android: ${cmd[0..1].join(' ')} failed (${rc}):\n" + lines.join('\n'))
    lines.each { log.debug(it) }
    out
}

// Manifest for aapt and Robolectric: the app's, plus the <activity> elements of the libraries
// (e.g. androidx.activity.ComponentActivity from ui-test-manifest, which createComposeRule()
// launches). Libraries' providers, services and receivers are left out on purpose: Robolectric
// would start them with the application (androidx.startup initializers, Firebase, ...).
String androidNs = 'http://schemas.android.com/apk/res/android'
def nsDbf = javax.xml.parsers.DocumentBuilderFactory.newInstance()
nsDbf.namespaceAware = true
def fullName = { String n, String pkg -> n.startsWith('.') ? pkg + n : n.contains('.') ? n : pkg + '.' + n }
def appDoc = nsDbf.newDocumentBuilder().parse(manifestFile)
def appApplication = appDoc.getElementsByTagName('application').item(0)
def declared = [] as Set
['activity', 'activity-alias'].each { t ->
    def nl = appDoc.getElementsByTagName(t)
    for (int i = 0; i < nl.length; i++) declared << fullName(nl.item(i).getAttributeNS(androidNs, 'name'), appPkg)
}
def merged = []
libraries.each { lib ->
    File m = new File(lib.dir, 'AndroidManifest.xml')
    if (!m.isFile() || appApplication == null) return
    def nl = nsDbf.newDocumentBuilder().parse(m).getElementsByTagName('activity')
    for (int i = 0; i < nl.length; i++) {
        def e = nl.item(i)
        def name = fullName(e.getAttributeNS(androidNs, 'name'), lib.pkg)
        if (!declared.add(name)) continue
        def copy = appDoc.importNode(e, true)
        copy.setAttributeNS(androidNs, 'android:name', name)
        appApplication.appendChild(copy)
        merged << name
    }
}
File mergedManifest = new File(work, 'AndroidManifest.xml')
def sw = new StringWriter()
def tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer()
tf.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, 'no')
tf.transform(new javax.xml.transform.dom.DOMSource(appDoc), new javax.xml.transform.stream.StreamResult(sw))
mergedManifest.setText(sw.toString().replace('${applicationId}', appPkg), 'UTF-8')
if (merged) log.info("android: library activities added to the manifest: ${merged}")

def libRes = libraries.collect { new File(it.dir, 'res') }.findAll { it.isDirectory() && it.listFiles() }

// android: attributes newer than the framework-res.apk (API 29) that the libraries use, e.g.
// android:lStar: give aapt a second, tiny "android" package that declares them with the ids
// they have in the android-all jar (so compiled resources carry the real ids).
def fwAttrs = [] as Set
run([aapt, 'dump', 'resources', frameworkRes.path]).eachLine { l ->
    def m = l =~ /spec resource 0x0101\w{4} android:attr\/(\w+)/
    if (m.find()) fwAttrs << m.group(1)
}
def used = [] as Set
libRes.each { r -> r.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name.endsWith('.xml')) (f.getText('UTF-8') =~ /(?:name="android:|\sandroid:)(\w+)/).each { used << it[1] }
} }
def newer = (used - fwAttrs).sort()
def includes = ['-I', frameworkRes.path]
if (newer) {
    def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }?.file
    def attrClass = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
    def ids = newer.findAll { n -> attrClass.fields.any { it.name == n } }.collectEntries { n -> [(n): attrClass.getField(n).getInt(null)] }
    File stub = new File(work, 'framework-ext')
    new File(stub, 'res/values').mkdirs()
    new File(stub, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    new File(stub, 'res/values/attrs.xml').text = '<resources>\n' + ids.collect { n, id ->
        "  <attr name=\"${n}\"/>\n  <public type=\"attr\" name=\"${n}\" id=\"0x${Integer.toHexString(id)}\"/>\n" }.join('') + '</resources>\n'
    run([aapt, 'package', '-f', '-x', '-M', new File(stub, 'AndroidManifest.xml').path, '-S', new File(stub, 'res').path,
         '-F', new File(work, 'framework-ext.apk').path])
    includes += ['-I', new File(work, 'framework-ext.apk').path]
    log.info("android: framework attributes newer than ${frameworkRes.name}, declared for aapt: ${ids}")
}

// An R.java checked in under src/main/java wins over the generated one; pin its ids with a
// generated public.xml so that the compiled resources agree with it.
def appResDirs = [appRes]
File checkedInR = appPkg ? new File(project.basedir, "src/main/java/${appPkg.replace('.', '/')}/R.java") : null
if (checkedInR?.isFile()) {
    // resource names as written (R field names turn '.' into '_')
    def names = [:]
    def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance()
    appRes.eachDir { d ->
        def type = d.name.split('-')[0]
        if (type == 'values') {
            d.eachFileMatch(~/.*\.xml/) { f ->
                def root = dbf.newDocumentBuilder().parse(f).documentElement
                for (def e = root.firstChild; e != null; e = e.nextSibling) {
                    if (!(e instanceof org.w3c.dom.Element)) continue
                    def n = e.getAttribute('name')
                    def t = e.tagName == 'item' ? e.getAttribute('type') : e.tagName.endsWith('-array') ? 'array' : e.tagName
                    if (t != 'declare-styleable') names["${t}/${n.replace('.', '_')}".toString()] = n
                    if (e.tagName == 'declare-styleable') {
                        def attrs = e.getElementsByTagName('attr')
                        for (int i = 0; i < attrs.length; i++) {
                            def an = attrs.item(i).getAttribute('name')
                            if (!an.startsWith('android:')) names["attr/${an}".toString()] = an
                        }
                    }
                }
            }
        } else {
            d.eachFile { f -> def n = f.name.replaceFirst(/\..*$/, ''); names["${type}/${n}".toString()] = n }
        }
    }
    def pub = new StringBuilder('<resources>\n')
    String cls = null
    checkedInR.eachLine { l ->
        def c = l =~ /class\s+(\w+)/
        if (c.find()) cls = c.group(1)
        def f = l =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]{8})/
        if (cls != null && cls != 'styleable' && f.find()) {
            def n = names["${cls}/${f.group(1)}".toString()]
            if (n == null) throw new IllegalStateException("android: ${checkedInR}: ${cls}.${f.group(1)} is not a resource in ${appRes}")
            pub << "  <public type=\"${cls}\" name=\"${n}\" id=\"${f.group(2)}\"/>\n"
        }
    }
    File pubDir = new File(work, 'res-app')
    appRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        File to = new File(pubDir, appRes.toPath().relativize(f.toPath()).toString())
        to.parentFile.mkdirs()
        to.bytes = f.bytes
    }
    new File(pubDir, 'values').mkdirs()
    new File(pubDir, 'values/zz_public_from_R_java.xml').text = pub.append('</resources>\n').toString()
    appResDirs = [pubDir]
}

def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '-M', mergedManifest.path] + includes +
        (appResDirs + libRes).collectMany { ['-S', it.path] } +
        (appAssets.isDirectory() ? ['-A', appAssets.path] : []) +
        ['-J', genR.path, '-F', new File(work, 'resources.ap_').path, '--output-text-symbols', work.path]
new File(work, 'aapt-command.txt').text = cmd.join(' ') + '\n'
run(cmd)
if (checkedInR?.isFile()) new File(genR, "${appPkg.replace('.', '/')}/R.java").delete()

// R classes for the libraries, like the Android Gradle plugin makes them: the symbols of each
// AAR's R.txt, with the ids aapt gave them in this app.
def finalIds = [:]
new File(work, 'R.txt').eachLine { l -> def m = l =~ /^(\S+) (\w+) (\w+) (.*)$/; if (m.find()) finalIds["${m.group(2)} ${m.group(3)}"] = m.group(4) }
def byPkg = [:]
libraries.each { lib ->
    File rtxt = new File(lib.dir, 'R.txt')
    if (lib.pkg && lib.pkg != appPkg && rtxt.isFile() && rtxt.size() > 0) byPkg.computeIfAbsent(lib.pkg, { [] as Set }).addAll(rtxt.readLines())
}
int rFields = 0, rSkipped = 0
byPkg.each { pkg, lines ->
    def types = new TreeMap()
    lines.each { l ->
        def m = l =~ /^(\S+) (\w+) (\w+) /
        if (!m.find()) return
        def (kind, type, name) = [m.group(1), m.group(2), m.group(3)]
        def value = finalIds["${type} ${name}"]
        // an old AAR's R.txt also lists its own dependencies' symbols; skip those not in this app (as AGP does)
        if (value == null) { log.debug("android: ${pkg}.R.${type}.${name}: not in the compiled resources"); rSkipped++; return }
        types.computeIfAbsent(type, { new TreeMap() })[name] = "public static final ${kind} ${name} = ${value};"
        rFields++
    }
    File out = new File(genR, "${pkg.replace('.', '/')}/R.java")
    out.parentFile.mkdirs()
    out.text = "package ${pkg};\n\npublic final class R {\n  private R() {}\n" + types.collect { t, fields ->
        "  public static final class ${t} {\n    private ${t}() {}\n" + fields.values().collect { "    ${it}\n" }.join('') + "  }\n" }.join('') + "}\n"
}
project.addCompileSourceRoot(genR.path)

// 4. Sources: kotlinc and javac compile a copy of src/main/java without the files of the pom's
//    build.excludes; BuildConfig.QUAVINIX_BACKEND_BASE_URL takes -Dquavinix.backend.base.url when given.
File mainJava = new File(project.basedir, 'src/main/java')
File mainCopy = new File(target, 'generated-sources/main-java')
mainCopy.deleteDir()
def excluded = coords('build.excludes') as Set
String backend = session.userProperties['quavinix.backend.base.url'] ?: project.properties['quavinix.backend.base.url']
mainJava.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String rel = mainJava.toPath().relativize(f.toPath()).toString()
    if (rel in excluded) return
    File to = new File(mainCopy, rel)
    to.parentFile.mkdirs()
    if (backend && f.name == 'BuildConfig.java') {
        to.text = f.text.replaceFirst(/(QUAVINIX_BACKEND_BASE_URL = )"[^"]*"/, '$1"' + backend + '"')
    } else {
        to.bytes = f.bytes
    }
}
project.compileSourceRoots.remove(mainJava.path)
project.addCompileSourceRoot(mainCopy.path)
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs').path)
if (excluded) log.info("android: ${excluded.size()} files of src/main/java left out of the build: ${excluded}")

// A certificate for the backend stand-in on localhost, which the tests' JVM trusts (surefire's argLine).
File keystore = new File(target, 'stubs/localhost.p12')
if (!keystore.isFile()) {
    keystore.parentFile.mkdirs()
    String keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
    run([keytool, '-genkeypair', '-keystore', keystore.path, '-storetype', 'PKCS12', '-storepass', 'changeit',
         '-alias', 'localhost', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
         '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost,ip:127.0.0.1'])
}

// Robolectric (binary resources mode) reads this from the test class path.
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = mergedManifest.absolutePath
props['android_resource_apk'] = new File(work, 'resources.ap_').absolutePath
props['android_custom_package'] = appPkg
cfg.withWriter('UTF-8') { props.store(it, 'written by src/build/android.groovy') }
log.info("android: aapt compiled ${appResDirs.size() + libRes.size()} res folders, R classes for ${appPkg} and ${byPkg.size()} library packages (${rFields} fields; ${rSkipped} symbols of R.txt files absent here skipped), in ${System.currentTimeMillis() - t0} ms")
