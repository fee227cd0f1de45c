# Sourced by build.sh and start-ide.sh: picks the Temurin 25 JDK and Maven 3.9.16 (Tycho 5 needs both).
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1)
[ -n "$JAVA_HOME" ] || { echo "No Temurin 25 JDK under /usr/lib/jvm" >&2; exit 1; }
export JAVA_HOME
root=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
MVN="$root/.tools/apache-maven-3.9.16/bin/mvn"
if [ ! -x "$MVN" ]; then
  mkdir -p "$root/.tools"
  # Run outside the project, whose pom needs the newer Maven.
  (cd "$root/.tools" && mvn -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.16:tar.gz:bin -DoutputDirectory=.)
  tar -xzf "$root/.tools/apache-maven-3.9.16-bin.tar.gz" -C "$root/.tools"
fi
