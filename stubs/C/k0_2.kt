// Stand-in for an obfuscated class FieldExtractor's last kind accepts.
package C

class k0_2
